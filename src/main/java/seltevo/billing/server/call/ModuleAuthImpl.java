/*
 * Resolves a login typed as text to the contract that owns it and the stored password, for module
 * authentication. A text that parses to a non-negative number is first matched against the login
 * column of user_login_<moduleId>. When that finds nothing, or the text is not such a number, the
 * text is matched against the module's alias table joined to the same login table. Both queries
 * accept only logins whose date1/date2 period covers the current date, and both take the first
 * row. Any failure is printed and yields null, the same result as an unknown login.
 */
package seltevo.billing.server.call;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.kernel.auth.ModuleAuth;
import ru.seltevo.bgbilling.kernel.auth.ModuleUser;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

public class ModuleAuthImpl extends BGLogger implements ModuleAuth {

    @Override
    public ModuleUser findModuleUserByLogin(String login, int moduleId, int authMode, Connection con) {
        ModuleUser moduleUser = null;

        // Blank logins and negative module ids return null without touching the database. moduleId
        // is concatenated into the table names, so it selects which per-module tables are read.
        if (login != null && login.trim().length() > 0 && moduleId > -1) {

            try {
                String query = null;
                ResultSet rs = null;
                PreparedStatement ps = null;
                int loginDigit = Utils.parseInt(login, -1);
                if (loginDigit >= 0) {
                    query = "SELECT contract.id, contract.title, login.pswd FROM user_login_"
                            + moduleId
                            + " AS login INNER JOIN contract ON login.cid=contract.id  WHERE (login.date1 IS NULL OR login.date1<=CURDATE() ) AND (login.date2 IS NULL OR login.date2>=CURDATE() ) AND login.login=? LIMIT 1";
                    ps = con.prepareStatement(query);
                    ps.setInt(1, loginDigit);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        moduleUser = new ModuleUser().setContractId(rs.getInt(1)).setContractTitle(rs.getString(2)).setPassword(rs.getString(3));
                    }
                    ps.close();

                }

                // This branch also runs when the numeric lookup found no current row, so a
                // numeric-looking alias can still match here.
                if (moduleUser == null) {
                    query = "SELECT contract.id, contract.title, login.pswd FROM user_alias_"
                            + moduleId
                            + " AS alias INNER JOIN user_login_"
                            + moduleId
                            + " AS login ON alias.login_id=login.id INNER JOIN contract ON login.cid=contract.id WHERE (login.date1 IS NULL OR login.date1<=CURDATE() ) AND (login.date2 IS NULL OR login.date2>=CURDATE() ) AND alias.login_alias=? LIMIT 1";
                    ps = con.prepareStatement(query);

                    // The alias is bound as the original text, not the parsed number, so leading
                    // zeros or surrounding characters must match the stored alias exactly.
                    ps.setString(1, login);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        moduleUser = new ModuleUser().setContractId(rs.getInt(1)).setContractTitle(rs.getString(2)).setPassword(rs.getString(3));
                    }
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        return moduleUser;
    }
}
