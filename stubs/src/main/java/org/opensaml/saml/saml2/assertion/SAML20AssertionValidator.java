/*
 * Stand-in for OpenSAML's SAML20AssertionValidator in the form of OpenSAML 4.1 and later, which
 * Maven Central does not serve (it serves OpenSAML up to 4.0.1). Spring Security 6.5 validates
 * each SAML assertion with the six-argument constructor below, which 4.0.1's copy lacks; compiled
 * into the build, this class takes the place of that copy. It holds what its callers use: Spring
 * Security's SAML module, and 4.0.1's own subject-confirmation and statement validators, which
 * read getClockSkew.
 */
package org.opensaml.saml.saml2.assertion;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.assertion.AssertionValidationException;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Condition;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Statement;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.security.SecurityException;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignaturePrevalidator;
import org.opensaml.xmlsec.signature.support.SignatureTrustEngine;

public class SAML20AssertionValidator {

  private static final Duration DEFAULT_CLOCK_SKEW = Duration.ofMinutes(5);

  private final Map<QName, ConditionValidator> conditionValidators = new HashMap<>();
  private final Map<String, SubjectConfirmationValidator> subjectConfirmationValidators = new HashMap<>();
  private final Map<QName, StatementValidator> statementValidators = new HashMap<>();
  private final AssertionValidator assertionValidator;
  private final SignatureTrustEngine trustEngine;
  private final SignaturePrevalidator signaturePrevalidator;

  /**
   * Every argument may be null: no validators of that kind, no extra check, no signature trust.
   */
  public SAML20AssertionValidator(Collection<ConditionValidator> conditionValidators,
      Collection<SubjectConfirmationValidator> subjectConfirmationValidators,
      Collection<StatementValidator> statementValidators, AssertionValidator assertionValidator,
      SignatureTrustEngine trustEngine, SignaturePrevalidator signaturePrevalidator) {
    if (conditionValidators != null) {
      conditionValidators.forEach(validator -> this.conditionValidators.put(validator.getServicedCondition(), validator));
    }
    if (subjectConfirmationValidators != null) {
      subjectConfirmationValidators.forEach(validator -> this.subjectConfirmationValidators.put(validator.getServicedMethod(), validator));
    }
    if (statementValidators != null) {
      statementValidators.forEach(validator -> this.statementValidators.put(validator.getServicedStatement(), validator));
    }
    this.assertionValidator = assertionValidator;
    this.trustEngine = trustEngine;
    this.signaturePrevalidator = signaturePrevalidator;
  }

  /**
   * The context's clock skew parameter when it is a duration, otherwise five minutes.
   */
  public static Duration getClockSkew(ValidationContext context) {
    Object clockSkew = context.getStaticParameters().get(SAML2AssertionValidationParameters.CLOCK_SKEW);
    return clockSkew instanceof Duration duration ? duration.abs() : DEFAULT_CLOCK_SKEW;
  }

  /**
   * Checks in turn the version, the issuer (when the context names the valid ones), the signature,
   * the conditions, the subject confirmations, the statements and the extra validator; the first
   * result that is not VALID is returned, and the context holds why.
   */
  public ValidationResult validate(Assertion assertion, ValidationContext context) throws AssertionValidationException {
    if (!SAMLVersion.VERSION_20.equals(assertion.getVersion())) {
      return invalid(context, "Assertion is not SAML 2.0");
    }
    Object validIssuers = context.getStaticParameters().get(SAML2AssertionValidationParameters.VALID_ISSUERS);
    if (validIssuers instanceof Collection<?> issuers
        && (assertion.getIssuer() == null || !issuers.contains(assertion.getIssuer().getValue()))) {
      return invalid(context, "Assertion issuer is not a valid issuer");
    }
    ValidationResult result = validateSignature(assertion, context);
    if (result == ValidationResult.VALID) {
      result = validateConditions(assertion, context);
    }
    if (result == ValidationResult.VALID) {
      result = validateSubjectConfirmations(assertion, context);
    }
    if (result == ValidationResult.VALID) {
      result = validateStatements(assertion, context);
    }
    if (result == ValidationResult.VALID && assertionValidator != null) {
      result = assertionValidator.validate(assertion, context);
    }
    return result;
  }

  /**
   * An unsigned assertion passes only when the context says a signature is not required; a signed
   * one must pass the prevalidator, when given, and the trust engine.
   */
  protected ValidationResult validateSignature(Assertion assertion, ValidationContext context) throws AssertionValidationException {
    Signature signature = assertion.getSignature();
    if (signature == null) {
      boolean required = !Boolean.FALSE.equals(context.getStaticParameters().get(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED));
      return required ? invalid(context, "Assertion is not signed") : ValidationResult.VALID;
    }
    try {
      if (signaturePrevalidator != null) {
        signaturePrevalidator.validate(signature);
      }
      Object criteria = context.getStaticParameters().get(SAML2AssertionValidationParameters.SIGNATURE_VALIDATION_CRITERIA_SET);
      if (trustEngine != null && trustEngine.validate(signature, criteria instanceof CriteriaSet set ? set : new CriteriaSet())) {
        return ValidationResult.VALID;
      }
      return invalid(context, "Assertion signature is not trusted");
    } catch (SignatureException | SecurityException e) {
      return invalid(context, "Assertion signature is not valid: " + e.getMessage());
    }
  }

  private ValidationResult validateConditions(Assertion assertion, ValidationContext context) throws AssertionValidationException {
    Conditions conditions = assertion.getConditions();
    if (conditions == null) {
      return ValidationResult.VALID;
    }
    Instant now = Instant.now();
    Duration clockSkew = getClockSkew(context);
    if (conditions.getNotBefore() != null && now.plus(clockSkew).isBefore(conditions.getNotBefore())) {
      return invalid(context, "Assertion is not valid before " + conditions.getNotBefore());
    }
    if (conditions.getNotOnOrAfter() != null && !now.minus(clockSkew).isBefore(conditions.getNotOnOrAfter())) {
      return invalid(context, "Assertion is not valid on or after " + conditions.getNotOnOrAfter());
    }
    for (Condition condition : conditions.getConditions()) {
      ConditionValidator validator = servedBy(conditionValidators, condition);
      if (validator == null) {
        return invalid(context, "Assertion has a condition that no validator serves: " + condition.getElementQName());
      }
      ValidationResult result = validator.validate(condition, assertion, context);
      if (result != ValidationResult.VALID) {
        return result;
      }
    }
    return ValidationResult.VALID;
  }

  /**
   * At least one subject confirmation must be valid through the validator of its method.
   */
  private ValidationResult validateSubjectConfirmations(Assertion assertion, ValidationContext context) throws AssertionValidationException {
    if (assertion.getSubject() != null) {
      for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
        SubjectConfirmationValidator validator = subjectConfirmationValidators.get(confirmation.getMethod());
        if (validator != null && validator.validate(confirmation, assertion, context) == ValidationResult.VALID) {
          return ValidationResult.VALID;
        }
      }
    }
    return invalid(context, "Assertion has no valid subject confirmation");
  }

  /**
   * Statements that no validator serves are accepted.
   */
  private ValidationResult validateStatements(Assertion assertion, ValidationContext context) throws AssertionValidationException {
    for (Statement statement : assertion.getStatements()) {
      StatementValidator validator = servedBy(statementValidators, statement);
      ValidationResult result = validator == null ? ValidationResult.VALID : validator.validate(statement, assertion, context);
      if (result != ValidationResult.VALID) {
        return result;
      }
    }
    return ValidationResult.VALID;
  }

  /**
   * The validator for the element's name, or else for its xsi:type.
   */
  private static <T> T servedBy(Map<QName, T> validators, XMLObject object) {
    T validator = validators.get(object.getElementQName());
    return validator == null && object.getSchemaType() != null ? validators.get(object.getSchemaType()) : validator;
  }

  /**
   * Keeps a message that a validator has already left in the context.
   */
  private static ValidationResult invalid(ValidationContext context, String message) {
    if (context.getValidationFailureMessage() == null) {
      context.setValidationFailureMessage(message);
    }
    return ValidationResult.INVALID;
  }
}
