package com.rsa.cryptoj.cms;

import java.io.Serializable;

/**
 * Sixteen string setters. Extending Serializable means every implementation, ModeProvider ones
 * included, must be serializable.
 */
public interface ObjectCreatedListener extends Serializable {

    public void setFirstValue(String value);

    public void setSecondValue(String value);

    public void setThirdValue(String value);

    public void setFourthValue(String value);

    public void setFifthValue(String value);

    public void setSixthValue(String value);

    public void setSeventhValue(String value);

    public void setEighthValue(String value);

    public void setNinthValue(String value);

    public void setTenthValue(String value);

    public void setEleventhValue(String value);

    public void setTwelfthValue(String value);

    public void setThirteenthValue(String value);

    public void setFourteenthValue(String value);

    public void setFifteenthValue(String value);

    public void setSixteenthValue(String value);
}
