package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

/**
 * CMSException subtype, so callers can catch it separately, as parseRecipientInfos does.
 */
public class CmsWrapperException extends CMSException
{
  private static final long serialVersionUID = 3385248641681902536L;
  
  /**
   * Constructs a CmsWrapperException with no explanation string.
   */
  public CmsWrapperException()
  {
  }

  /**
   * Constructs a CmsWrapperException with the specified explanation string.
   * @param msg the explanation string.
   */
  public CmsWrapperException(String msg)
  {
    super(msg);
  }
  
  /**
   * Only the cause's message is kept; the cause itself is not attached.
   */
  public CmsWrapperException(Throwable cause)
  {
    super(cause.getMessage());
  }
}
