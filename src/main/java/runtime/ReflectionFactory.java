package runtime;

/**
 * Renders what reflection can tell without Kotlin reflection, which is not on the class path.
 */
public class ReflectionFactory {
    private static final String FUNCTIONS_PREFIX = "functions.";

    /** The lambda's function interface with its type arguments, such as "Function1<java.lang.Integer, java.lang.String>". */
    public String renderLambdaToString(Lambda lambda) {
        String result = lambda.getClass().getGenericInterfaces()[0].toString();
        return result.startsWith(FUNCTIONS_PREFIX) ? result.substring(FUNCTIONS_PREFIX.length()) : result;
    }
}
