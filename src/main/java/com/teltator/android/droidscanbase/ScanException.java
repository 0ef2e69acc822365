/*
 * Checked exception type with no members, extending Throwable directly.
 */
package com.teltator.android.droidscanbase;

public class ScanException extends Throwable{

}
