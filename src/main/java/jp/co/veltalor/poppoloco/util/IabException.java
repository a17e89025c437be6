package jp.co.veltalor.poppoloco.util;

/**
 * Thrown by a BillingServiceProcessor when its work with the billing service fails.
 */
public class IabException extends Exception {
}
