/*
 * Stand-in for OpenSAML's AssertionValidator of 4.1 and later, which Maven Central does not serve
 * (it serves OpenSAML up to 4.0.1). SAML20AssertionValidator's constructor names it; it is an
 * extra check of a whole assertion, run after the others.
 */
package org.opensaml.saml.saml2.assertion;

import org.opensaml.saml.common.assertion.AssertionValidationException;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.core.Assertion;

public interface AssertionValidator {

  ValidationResult validate(Assertion assertion, ValidationContext context) throws AssertionValidationException;
}
