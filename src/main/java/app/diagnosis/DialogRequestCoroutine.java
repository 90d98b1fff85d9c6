/*
 * The settings object AppHolder keeps; DEFAULT is the one it starts with. Not
 * app.diagnosis2.DialogRequestCoroutine, an RTM logout callback.
 */
package app.diagnosis;

public final class DialogRequestCoroutine {
    public static final DialogRequestCoroutine DEFAULT = new DialogRequestCoroutine();

    private DialogRequestCoroutine() {
    }
}
