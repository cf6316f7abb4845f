/*
 * Subclasses the support FileProvider and adds no members of its own.
 */
package com.ixrilor.randomvideochat;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
