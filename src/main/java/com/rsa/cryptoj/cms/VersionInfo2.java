/*
 * Reports the build's version, date, number and product labels from BuildConstants, choosing the
 * product prefix by whether JsafeInitState reports initialization. Evaluation status comes from
 * isEvaluation and gates both the banner and getEvaluationReport. The report runs the reflectively
 * loaded evaluation class with System.out redirected into a buffer and returns what it printed.
 */
package com.rsa.cryptoj.cms;

public final class VersionInfo2 {
    private VersionInfo2() {
    }

    public static String getVersion() {
        return JsafeInitState.isInitialized()
                ? BuildConstants.VERSION
                : BuildConstants.VERSION;
    }

    public static double getVersionNumber() {
        return JsafeInitState.isInitialized()
                ? BuildConstants.VERSION_NUMBER
                : BuildConstants.VERSION_NUMBER;
    }

    public static String getFullVersionString() {
        StringBuffer result = new StringBuffer();
        // Output is prefix, version, build date and build number separated by single spaces.
        result.append(JsafeInitState.isInitialized() ? "ShareCrypto " : "CRYPTOJ ");
        result.append(JsafeInitState.isInitialized() ? BuildConstants.VERSION : BuildConstants.VERSION);
        result.append(" ");
        result.append(JsafeInitState.isInitialized() ? BuildConstants.BUILD_DATE : BuildConstants.BUILD_DATE);
        result.append(" ");
        result.append(JsafeInitState.isInitialized() ? BuildConstants.BUILD_NUMBER : BuildConstants.BUILD_NUMBER);
        return result.toString();
    }

    public static String getProductName() {
        StringBuffer result = new StringBuffer();
        result.append(JsafeInitState.isInitialized() ? "Share for Java (Crypto) " : "Crypto-J ");
        result.append(JsafeInitState.isInitialized() ? BuildConstants.VERSION : BuildConstants.VERSION);
        return result.toString();
    }

    public static String getEvaluationBanner() {
        // Null, not an empty string, signals a non-evaluation build.
        return (isEvaluation() ? BuildConstants.EVALUATION_BANNER : null);
    }

    public static String getEvaluationBuildString() {
        return BuildConstants.EVALUATION_BANNER;
    }
    
    public static String getBuildDate() {
        return BuildConstants.BUILD_DATE;
    }

    public static String getBuildNumber() {
        return BuildConstants.BUILD_NUMBER;
    }

    public static boolean isEvaluation() {
        return de.isClassMissing();
    }

    /**
     * See if the class used for the evaluation build is present.
     *
     * @return True if the evaluation class can be loaded.
     */
    public static boolean isEvalClassAvailable() {
        // Only ClassNotFoundException maps to false; other loading errors propagate.
        boolean result = true;
        try {
            Class.forName("com.rsa.eval.a");
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Synchronized because it replaces the process-wide System.out; concurrent calls would
     * otherwise capture each other's output or restore the wrong stream.
     */
    public synchronized static String getEvaluationReport()
    {
        if (!isEvaluation())
        {
            return "";
        }
        if (!isEvalClassAvailable())
        {
            return "rsamisc.jar classes not available";
        }
        // Saved so the finally block can restore it whether the reflective calls return or throw.
        java.io.PrintStream old = System.out;
        try {
            java.io.ByteArrayOutputStream internal = new java.io.ByteArrayOutputStream();
            java.io.PrintStream os = new java.io.PrintStream(internal);
            System.setOut(os);

            Object inst = null;
            try {
                // Run the evaluation check and return what it prints.
                Class c = Class.forName("com.rsa.eval.a");
                inst = c.newInstance();
                // The four calls run in this order on one instance, and everything they print
                // before the return is captured.
                c.getMethod("ae", new Class[] {String.class }).invoke(inst,new Object[] { BuildConstants.EVALUATION_BANNER });
                c.getMethod("aa", new Class[] {String.class }).invoke(inst, new Object[] {getFullVersionString()});
                c.getMethod("aa", new Class[] {}).invoke(inst, new Object[]{});
                c.getMethod("aa", new Class[] {boolean.class }).invoke(inst, new Object[] {Boolean.TRUE});
                // Decodes the captured bytes with the platform default charset.
                return internal.toString();
            } catch (Exception e) {
                // Any reflective or invocation failure, including exceptions thrown by the invoked
                // methods, becomes this unchecked error; the cause is dropped.
                throw new RuntimeException("Evaluation License Invalid");
                
            }
        } finally {
            System.setOut(old);
        }
    }
}
