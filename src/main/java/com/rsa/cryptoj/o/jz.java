package com.rsa.cryptoj.o;

import com.rsa.jsafe.cms.CMSException;

public class jz extends CMSException
{
    private static final long serialVersionUID = 731457041063205162L;

    public jz() {
        super();
    }

    /**
     * @param s the message.
     */
    public jz(String s) {
        super(s);
    }

    /**
     * @param e the cause, whose message is used.
     */
    public jz(Throwable e){
        // Only the cause's message is kept; the cause itself is not attached.
        super(e.getMessage());
    }
}
