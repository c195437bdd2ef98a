// Stand-in for the Flutter engine's method result: implemented by whoever sends the call.
package unnamed;

public interface MethodResult {

    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
