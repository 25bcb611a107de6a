/*
 * Empty class whose only content is an Android lint suppression annotation.
 */
package draronex.protocol;

import android.annotation.SuppressLint;

@SuppressLint({"ShowToast"})
public class EnterSystem
{
}
