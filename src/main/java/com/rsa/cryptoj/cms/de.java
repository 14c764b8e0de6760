package com.rsa.cryptoj.cms;

public class de
{
    private static boolean classMissing = false;
    
    public static boolean isClassMissing()
    {
        return classMissing;
    }
    
    // True when the nested class below cannot be loaded by its name.
    static
    {
        try
        {
            Class.forName("com.rsa.cryptoj.o.de$a");
            classMissing = false;
        }
        catch (ClassNotFoundException e)
        {
            classMissing = true;
        }
    }
    
    static class a {}
}
