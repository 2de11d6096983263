/*
 * Checks the rules that apply to every request before a command runs: authentication, the CSRF
 * token, the HTTP method, routing by path, extra headers and translated error messages. Most tests
 * send requests to the shared server, and one starts a second server for itself.
 */
package connectortest;

import example.ExampleServer;
import com.ixmero.ckfinder.localization.Translator;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Rules of the request flow in CKFinder and CKFinderServlet.
 */
class RequestFlowTest extends ConnectorTestSupport {

    @Test
    void withoutAuthenticatorEveryRequestIsRefused() throws Exception {
        // Port 0 lets the system pick a free port. The server is stopped in finally, so it does
        // not outlive a failed assertion.
        Server server = ExampleServer.start(0, "connectortest");
        try {
            HttpResponse<byte[]> response = send(HttpRequest.newBuilder(URI.create(
                    "http://localhost:" + port(server) + "/ckfinder/connector?command=GetFolders&type=Files&currentFolder=/")));
            // The refusal comes back as error 500 in the JSON body.
            assertEquals(500, errorNumber(json(response)));
        } finally {
            server.stop();
        }
    }

    @Test
    void postNeedsMatchingCsrfCookieAndParameter() throws Exception {
        String query = "command=CreateFolder&type=Files&currentFolder=/&newFolderName=docs";
        HttpRequest.BodyPublisher form = HttpRequest.BodyPublishers.ofString("ckCsrfToken=" + TOKEN);
        // With no cookie, the form token alone is refused with 109.
        assertEquals(109, errorNumber(json(send(request(query).header("Content-Type", "application/x-www-form-urlencoded").POST(form)))));
        // A cookie that differs from the form token is refused.
        assertEquals(109, errorNumber(json(send(request(query).header("Cookie", "ckCsrfToken=" + TOKEN.replace('0', '1'))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(form)))));
        String shortToken = TOKEN.substring(1);
        // Cookie and form token match here, but the shortened token is still refused, so a token
        // of that length is not accepted.
        assertEquals(109, errorNumber(json(send(request(query).header("Cookie", "ckCsrfToken=" + shortToken)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("ckCsrfToken=" + shortToken))))));
        // A token inside jsonData is taken by the copy, move and delete job tests.
    }

    @Test
    void commandCalledWithWrongMethodGives10() throws Exception {
        // CreateFolder sent with GET instead of POST gives error 10.
        assertEquals(10, errorNumber(getJson("command=CreateFolder&type=Files&currentFolder=/&newFolderName=docs")));
    }

    @Test
    void pathOutsideStaticAndConnectorGivesBare404() throws Exception {
        // Paths other than the static folder and the connector get a plain 404 with no JSON error
        // body.
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(URI.create(base + "/ckfinder/other?command=Init")));
        assertEquals(404, response.statusCode());
        assertEquals(false, new String(response.body()).contains("\"error\""));
    }

    @Test
    void extraHeadersReachAnswer() throws Exception {
        // Configured extra headers are copied onto the answer.
        ConfigListener.adjust = config -> config.setExtraHeaders(Map.of("X-Frame-Options", "DENY"));
        assertEquals("DENY", get("command=Init").headers().firstValue("X-Frame-Options").get());
    }

    @Test
    void messagesFallBackToEnglishAndToUnknownError() throws Exception {
        // The unknown language code "xx" falls back to the English message.
        assertEquals(Map.of("number", 10, "message", "Invalid command."), getJson("command=Unknown&langCode=xx").get("error"));
        // An error number with no message gets a generic text that includes the number.
        assertEquals("The operation could not be completed (error 999).", new Translator().translateErrorMessage("en", 999, null));
    }
}
