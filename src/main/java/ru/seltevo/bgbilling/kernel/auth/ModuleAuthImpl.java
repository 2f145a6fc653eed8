/*
 * Finds the user for a module login so the caller can check the password, and returns the
 * contract's id, title and stored password. The auth mode picks the lookup. Mode 1 matches the
 * login against the contract title with a direct query. Mode 2 matches it against a contract text
 * parameter whose id comes from the setup. An unknown mode, a blank login, a negative module id or
 * no match all give null.
 */
package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleAuthImpl
    extends BGLogger
    implements ModuleAuth
{
    @Override
    public ModuleUser findModuleUserByLogin( String login, int moduleId, int authMode, Connection con ) {
        getLogger().trace( "login={}; moduleId={}; authMode={}", login, moduleId, authMode );

        ModuleUser moduleUser = null;
        // A login of only spaces counts as blank. Module id 0 passes this check, and the id is
        // used nowhere else in the method.
        if ( login != null && login.trim().length() > 0 && moduleId > -1 ) {
            try {
                if ( authMode == 1 ) {
                    // стандартная авторизация
                    String query = "SELECT id, pswd FROM contract WHERE title=? LIMIT 1";
                    try( PreparedStatement ps = con.prepareStatement( query ) ) {
                        ps.setString( 1, login );
                        try( ResultSet rs = ps.executeQuery() ) {
                            // LIMIT 1 keeps only the first matching row. The title was matched
                            // against the login, so the login doubles as the contract title.
                            if ( rs.next() ) {
                                moduleUser = new ModuleUser()
                                    .setLogin( login )
                                    .setPassword( rs.getString( 2 ) )
                                    .setContractId( rs.getInt( 1 ) )
                                    .setContractTitle( login );
                            }
                        }
                    }
                }
                else if ( authMode == 2 ) {
                    // авторизация по текстовому параметру договора
                    Integer parameterId = Setup.getSetup().getInt( "web.auth.contract.text.parameter", 0 );
                    getLogger().trace( "web.auth.contract.text.parameter={}", parameterId );
                    // The setting defaults to 0 when it is absent, and 0 or a negative id leaves
                    // mode 2 returning null.
                    if ( parameterId > 0 ) {
                        try( ContractDao contractDao = new ContractDao( con, 0 ) ) {
                            List<Contract> contracts = contractDao.getContractByTextParameter( parameterId, login );
                            if ( contracts != null && !contracts.isEmpty() ) {
                                // When several contracts share the parameter value, only the first
                                // in the DAO's order is used. Its title can differ from the login.
                                Contract contract = contracts.get( 0 );
                                moduleUser = new ModuleUser()
                                    .setLogin( login )
                                    .setPassword( contract.getPassword() )
                                    .setContractId( contract.getId() )
                                    .setContractTitle( contract.getTitle() );
                            }
                        }
                    }
                }
            }
            catch ( Exception ex ) {
                // Exceptions are logged and swallowed, so the caller gets whatever moduleUser
                // held, normally null, and cannot tell a failure from a missing user.
                getLogger().error( "error kernel ModuleAuth", ex );
            }
        }
        if (getLogger().isTraceEnabled())
            getLogger().trace( "moduleUser={}", moduleUser );
        return moduleUser;
    }
}
