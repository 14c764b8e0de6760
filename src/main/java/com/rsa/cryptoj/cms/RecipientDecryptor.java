/*
 * Concrete subclass of EnvelopedDataBase that declares no members itself.
 */
package com.rsa.cryptoj.cms;

public class RecipientDecryptor extends EnvelopedDataBase {
}
