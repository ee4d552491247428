package io.lorrerel.common;

/**
 * The payment a purchase went through, sent to the server in lower case.
 */
public enum LorreRelPaymentType {
    GOOGLE,
    ONE
}
