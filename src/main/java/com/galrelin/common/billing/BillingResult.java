/*
 * Only OK counts as accepted; the cart treats every other value as rejected.
 */
package com.galrelin.common.billing;

/** The server's answer to a purchase check. */
public enum BillingResult {
	OK, DuplicateRequest, SignatureNotValid, ProductIdsNotMatching, MissingParameters, ProductIdNotRecognized
}
