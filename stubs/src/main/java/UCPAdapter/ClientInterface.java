package UCPAdapter;

/**
 * STAND-IN for the AccessItNow sign-on server's client, which can't be had here. No sign-on
 * server is reachable from this machine, so every query answers with a failed UCPResp document
 * (STATUS 0 and an error saying so), and SignIn and SignOut do nothing.
 */
public class ClientInterface {

    static final String NOT_REACHABLE_CODE = "UCP-STANDIN";

    public ClientInterface() {
    }

    public String GetParamData(int timeout, String domainId, String ticket) {
        return notReachable("GetParamData");
    }

    public String RetrieveUserInfo(int timeout, String askingUser, String user, String hostSession) {
        return notReachable("RetrieveUserInfo");
    }

    public String RetrieveBulkUserInfo(int timeout, String requestingUser, String from, String to, String organization, String branch, String hostSession) {
        return notReachable("RetrieveBulkUserInfo");
    }

    public void SignIn(int timeout, String hostSession, String user) {
    }

    public void SignOut(int timeout, String hostSession, String user) {
    }

    private String notReachable(String call) {
        return "<UCPResp><UCPHDR><STATUS>0</STATUS><ERRCODE>" + NOT_REACHABLE_CODE + "</ERRCODE><ERRMSG>"
                + call + ": no AccessItNow sign-on server is reachable from here</ERRMSG></UCPHDR><UCPBD/></UCPResp>";
    }
}
