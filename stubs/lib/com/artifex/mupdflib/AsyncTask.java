/*
 * Stand-in for the MuPDF library's AsyncTask (com.artifex.mupdflib), which cannot be had here:
 * it hands on to android.os.AsyncTask.
 */
package com.artifex.mupdflib;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
