// Stand-in for androidx.lifecycle.AndroidViewModel (Android-only): a ViewModel made with the Application.
package androidx.lifecycle

import android.app.Application

/**
 * Application is discarded here.
 */
open class AndroidViewModel(application: Application) : ViewModel()
