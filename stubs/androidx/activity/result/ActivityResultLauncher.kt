// Stand-in for androidx.activity.result.ActivityResultLauncher.
package androidx.activity.result

/**
 * Lacks the library's unregister and getContract.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
