package com.rsa.cryptoj.cms;

public class FipsLevel {

    public static final int MODE_NONE = 0;

    public static final int MODE_LEVEL1 = 1;

    public static final int MODE_LEVEL2 = 2;

    public static final int MODE_LEVEL3 = 3;

    /**
     * @return MODE_LEVEL2 while the runtime check is active, otherwise MODE_NONE.
     */
    public static int getCryptoLevel() {
        // Only level 2 or none is ever reported; MODE_LEVEL1 and MODE_LEVEL3 are never returned
        // here.
        return FipsRuntimeCheck.isActive() ? MODE_LEVEL2 : MODE_NONE;
    }

    /**
     * Scans the whole current stack; both the class and method names must match exactly on one
     * frame.
     */
    private static boolean isOnStack(String className, String methodName) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (className.equals(stack[i].getClassName())) {
                if (methodName.equals(stack[i].getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the JCE jar verifier class and method for the running JVM and
     * checks whether that method is on the call stack.
     */
    public static boolean isCalledFromJceVerifier() {
        final String cn;
        final String mn;

        if (ByteArrays.isJarVerifierJce() && !ByteArrays.isObfuscatedJce()) {
            cn = "javax.crypto.JarVerifier";
            mn = "testSignatures";
        } else if (ByteArrays.isObfuscatedJce()) {
            cn = "javax.crypto.b";
            mn = "c";
        } else {
            if (FipsConfig.isAndroid()) {
                return false;
            }

            cn = "javax.crypto.SunJCE_b";
            mn = "c";
        }

        // check whether the verifier method is on the call stack
        return isOnStack(cn, mn);
    }
}
