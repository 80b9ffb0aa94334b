# Loaded at each start, so every statement leaves existing rows alone.
# Anonymous requests carry the role Public: it opens sign-up and the password reset.
INSERT INTO BRILETIX_ROLE (NAME) SELECT 'Public' FROM (SELECT 1 AS ONE) T WHERE NOT EXISTS (SELECT 1 FROM BRILETIX_ROLE WHERE NAME = 'Public');
INSERT INTO BRILETIX_SECURABLE (NAME, PATTERN) SELECT 'PublicAuthentication', '/auth/signup,/auth/reset-password,/auth/confirm-reset-password' FROM (SELECT 1 AS ONE) T WHERE NOT EXISTS (SELECT 1 FROM BRILETIX_SECURABLE WHERE NAME = 'PublicAuthentication');
INSERT INTO BRILETIX_ROLE_SECURABLE (ROLE_NAME, SECURABLES_NAME) SELECT 'Public', 'PublicAuthentication' FROM (SELECT 1 AS ONE) T WHERE NOT EXISTS (SELECT 1 FROM BRILETIX_ROLE_SECURABLE WHERE ROLE_NAME = 'Public' AND SECURABLES_NAME = 'PublicAuthentication');
# Logged-in users carry the securables of the role Authenticated: it opens the token refresh and the token page.
INSERT INTO BRILETIX_ROLE (NAME) SELECT 'Authenticated' FROM (SELECT 1 AS ONE) T WHERE NOT EXISTS (SELECT 1 FROM BRILETIX_ROLE WHERE NAME = 'Authenticated');
INSERT INTO BRILETIX_SECURABLE (NAME, PATTERN) SELECT 'UserAuthentication', '/auth/refresh,/token' FROM (SELECT 1 AS ONE) T WHERE NOT EXISTS (SELECT 1 FROM BRILETIX_SECURABLE WHERE NAME = 'UserAuthentication');
INSERT INTO BRILETIX_ROLE_SECURABLE (ROLE_NAME, SECURABLES_NAME) SELECT 'Authenticated', 'UserAuthentication' FROM (SELECT 1 AS ONE) T WHERE NOT EXISTS (SELECT 1 FROM BRILETIX_ROLE_SECURABLE WHERE ROLE_NAME = 'Authenticated' AND SECURABLES_NAME = 'UserAuthentication');
