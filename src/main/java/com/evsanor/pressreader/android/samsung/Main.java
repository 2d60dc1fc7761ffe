/*
 * Entry activity for this build flavour, inheriting all behaviour from the shared Main.
 */
package com.evsanor.pressreader.android.samsung;

public class Main extends com.evsanor.pressreader.android.Main {

}
