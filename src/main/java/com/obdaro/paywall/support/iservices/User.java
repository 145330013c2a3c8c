package com.obdaro.paywall.support.iservices;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A reader as the iservices sign-in service describes it, stored with its {@link AuthData}
 * (Gson). The service answers its sign-in ({@code xmlauthlogin.xml}) and its sign-in check
 * ({@code authtrack.xml}) in one XML form; only {@code Authorized} is always there:
 * <pre>
 * &lt;User&gt;
 *   &lt;Authorized&gt;true&lt;/Authorized&gt;        true or false
 *   &lt;OccupantID&gt;100201&lt;/OccupantID&gt;      the reader's account
 *   &lt;Name&gt;Pat Subscriber&lt;/Name&gt;
 *   &lt;AuthToken&gt;...&lt;/AuthToken&gt;           issued by a sign-in
 *   &lt;ErrorMessage&gt;...&lt;/ErrorMessage&gt;     why the reader is not authorized
 * &lt;/User&gt;
 * </pre>
 */
public class User implements PaywallUser {

    private boolean authorized;
    private String occupantId;
    private String name;
    private String authToken;
    private String errorMessage;
    /**
     * Not part of the XML. It is null after a read until setAuthData is called, and it is stored
     * with the reader.
     */
    private AuthData authData;

    /**
     * Built only by the XML reader here; Gson uses it when it reads a stored reader back.
     */
    private User() {
    }

    public static User readUserFromXMLStream(InputStream in) throws IOException {
        final Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            // Parse failures become IOException, so callers handle one exception type for both I/O
            // and bad XML.
            throw new IOException("Unreadable iservices answer", e);
        }
        // Any other root element is refused, even if it holds the same child tags.
        if (!"User".equals(root.getTagName())) {
            throw new IOException("Not an iservices user: " + root.getTagName());
        }
        final User user = new User();
        // parseBoolean is true only for "true", in any case. A missing tag (null) or any other
        // text gives false.
        user.authorized = Boolean.parseBoolean(text(root, "Authorized"));
        // Tags that are missing leave these fields null.
        user.occupantId = text(root, "OccupantID");
        user.name = text(root, "Name");
        user.authToken = text(root, "AuthToken");
        user.errorMessage = text(root, "ErrorMessage");
        return user;
    }

    /**
     * True if the service's sign-in check answers that the reader is still authorized.
     */
    public static boolean validUserAuth(InputStream in) throws IOException {
        // Reads the whole answer, but only Authorized counts, so an answer without that tag means
        // not authorized.
        return readUserFromXMLStream(in).isAuthorized();
    }

    @Nullable
    private static String text(Element root, String tag) {
        final NodeList nodes = root.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order wins. Trimming drops the whitespace that indented XML puts
        // around values.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public boolean isAuthorized() {
        return authorized;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getOccupantId() {
        return occupantId;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return occupantId;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public AuthData getAuthData() {
        return authData;
    }
}
