package com.galbetra.FelizCumpleHermana;

/**
 * The type of Audio134686's cacheTask field; nothing creates one.
 */
public class CacheTask {
}
