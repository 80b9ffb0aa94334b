package briletix.framework.core;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The key and hex salt that one-time passwords are encrypted with.
 */
@Getter
@Service
public class BriletixSettingsService {

  @Value("${briletix.encryption.key}")
  private String encryptionKey;

  @Value("${briletix.encryption.salt}")
  private String encryptionSalt;
}
