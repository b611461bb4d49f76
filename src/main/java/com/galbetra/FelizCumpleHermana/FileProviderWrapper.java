/*
 * Subclasses the support FileProvider without adding any behaviour.
 */
package com.galbetra.FelizCumpleHermana;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper
  extends FileProvider
{
}
