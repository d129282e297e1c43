package com.syrilor.myapp;

import android.os.AsyncTask;

/**
 * A track-info fetch. Its callback runs on the main thread, and after cancel(true) it delivers
 * nothing, so no dialog is shown for a screen that has gone.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
