package com.rsa.jsafe.cms;

/**
 * Marks the parameter objects that the CMS encoders take, one kind per content type; they are
 * made by ParameterFactory.
 */
public interface CMSParameters {
}
