package example;

import com.ixmero.ckfinder.authentication.Authenticator;

import org.springframework.stereotype.Component;

/**
 * The host application's part: decides who may use the connector. This example lets every
 * request in; a real application checks its own login here.
 */
@Component
public class ExampleAuthenticator implements Authenticator {

    @Override
    public boolean authenticate() {
        // Always true, so in this example no request is refused on login grounds.
        return true;
    }
}
