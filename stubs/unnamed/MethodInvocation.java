// Stand-in for the Flutter engine's method call: the name of the method the Flutter side calls.
package unnamed;

public final class MethodInvocation {

    /**
     * Unlike Flutter's MethodCall, no arguments are carried.
     */
    public final String method;

    public MethodInvocation(String method) {
        this.method = method;
    }
}
