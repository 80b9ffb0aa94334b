/*
 * Spring bean that keeps the available login options in the order they were added. Callers add
 * methods one at a time and read them through a read-only view, which also shows methods added
 * later.
 */
package briletix.framework.security;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AuthenticationProviders {
    private List<AuthenticationMethod> methods = new LinkedList<>();

    public List<AuthenticationMethod> getMethods() {
        return Collections.unmodifiableList(this.methods);
    }

    public void addMethod(AuthenticationMethod method) {
        this.methods.add(method);
    }

}
