/*
 * Bean Validation check for a ValidPassword-annotated object. It reads the password and its
 * comma-separated history by property name, then runs them through Passay rules built from
 * AppConfig on every call. When rules fail, it replaces the default violation with one violation
 * per localized Passay message.
 */
package briletix.framework.persistence;

import cronapi.AppConfig;

import briletix.framework.BriletixFrameworkException;
import briletix.framework.i18n.Messages;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.EnglishSequenceData;
import org.passay.IllegalSequenceRule;
import org.passay.LengthRule;
import org.passay.MessageResolver;
import org.passay.PasswordData;
import org.passay.PasswordValidator;
import org.passay.PropertiesMessageResolver;
import org.passay.ResourceBundleMessageResolver;
import org.passay.Rule;
import org.passay.RuleResult;
import org.passay.WhitespaceRule;

public class PasswordConstraintValidator implements ConstraintValidator<ValidPassword, Object> {

  private String passwordProperty;
  private String passwordHistoryProperty;

  @Override
  public void initialize(ValidPassword annotation) {
    // Property names come from the annotation and are read reflectively from the validated bean in
    // isValid.
    this.passwordProperty = annotation.passwordProperty();
    this.passwordHistoryProperty = annotation.passwordHistoryProperty();
  }

  public boolean isValid(final Object value, final ConstraintValidatorContext context) {
    // Without a configured password property there is nothing to check, so the object passes.
    if (this.passwordProperty == null) {
      return true;
    }

    final String password;
    try {
      Object _password = PropertyUtils.getProperty(value, this.passwordProperty);

      // A null password is checked as an empty string, which fails the length rule whenever the
      // configured minimum is above zero.
      password = _password != null ? _password.toString() : "";
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      throw new BriletixFrameworkException("Error getting password property value", e);
    }

    final Collection<String> passwordHistory;
    try {
      final Object _passwordHistory = PropertyUtils.getProperty(value, this.passwordHistoryProperty);
      final String rawPasswordHistory = _passwordHistory != null ? _passwordHistory.toString() : null;

      // Example: a history of "h1,h2" becomes two references; a null history gives an empty list.
      passwordHistory = rawPasswordHistory == null
          ? new ArrayList<>()
          : new ArrayList<>(Arrays.asList(rawPasswordHistory.split(",")));
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      throw new BriletixFrameworkException("Error getting password history property value", e);
    }

    final boolean isEncoded = PasswordEncoder.getPasswordEncoder().isEncoded(password);

    // An already-encoded value passes untouched, since the rules would be judging the stored
    // encoded form rather than the password the user chose.
    if (isEncoded) {
      return true;
    }

    final ArrayList<Rule> rules = new ArrayList<>();

    // The maximum length is fixed at 16; only the minimum comes from configuration.
    rules.add(new LengthRule(AppConfig.getMinPasswordSize(), 16));
    rules.add(new CharacterRule(EnglishCharacterData.UpperCase, AppConfig.getMinUpperCase()));
    rules.add(new CharacterRule(EnglishCharacterData.Digit, AppConfig.getMinDigit()));
    rules.add(new CharacterRule(EnglishCharacterData.Special, AppConfig.getMinSpecial()));

    if (AppConfig.getOnlyStrongPass()) {
      // With strong passwords on, runs of three such as "123", "abc" or "qwe" are rejected, as is
      // any whitespace.
      rules.add(new IllegalSequenceRule(EnglishSequenceData.Numerical, 3, false));
      rules.add(new IllegalSequenceRule(EnglishSequenceData.Alphabetical, 3, false));
      rules.add(new IllegalSequenceRule(EnglishSequenceData.USQwerty, 3, false));
      rules.add(new WhitespaceRule());
    }

    if (AppConfig.getDontAllowRepeatedPass()) {
      // This rule compares the password with the history references set on passwordData below.
      rules.add(new PasswordHistoryRule());
    }

    final PasswordData passwordData = new PasswordData(password);

    final List<PasswordData.Reference> passwordReferences = passwordHistory.stream()
        .map(PasswordData.HistoricalReference::new)
        .collect(Collectors.toUnmodifiableList());

    passwordData.setPasswordReferences(passwordReferences);

    final ResourceBundle resourceBundle = Messages.RESOURCE_BUNDLE.get();
    // Without a current resource bundle, Passay's default message properties are used.
    final MessageResolver messageResolver = resourceBundle == null
        ? new PropertiesMessageResolver()
        : new ResourceBundleMessageResolver(Messages.RESOURCE_BUNDLE.get());

    final PasswordValidator validator = new PasswordValidator(messageResolver, rules);

    final RuleResult result = validator.validate(passwordData);

    if (result.isValid()) {
      return true;
    }

    // The default violation is dropped so that each failed rule's own message is reported instead.
    context.disableDefaultConstraintViolation();

    validator.getMessages(result)
        .forEach(message -> context.buildConstraintViolationWithTemplate(message).addConstraintViolation());

    return false;
  }
}
