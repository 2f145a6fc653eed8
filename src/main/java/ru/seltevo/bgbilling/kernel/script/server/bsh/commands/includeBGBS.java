/*
 * Resolves a bgbs URI that names stored script code and evaluates that code in the given
 * interpreter, so one script can pull in another. The URI host picks the source: a script library
 * looked up by name, or a function looked up by numeric id. The name or id comes from the first
 * path segment. Each branch borrows a pooled database connection only for the lookup and
 * evaluation, and returns it in a finally block. Any other scheme or host, or a URI with no path
 * segment, returns without doing anything.
 */
package ru.seltevo.bgbilling.kernel.script.server.bsh.commands;

import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import bsh.CallStack;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.UtilEvalError;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class includeBGBS {

    private static final Pattern slashPattern = Pattern.compile("/");

    public static void invoke(final Interpreter env, final CallStack callstack,
                              String u) throws UtilEvalError, EvalError, BGException, SQLException, URISyntaxException {
        // scheme:scheme-specific-part
        // bgbs://ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary/6

        URI uri = new URI(u);
        final String scheme = uri.getScheme();

        if ("bgbs".equals(scheme)) {
            if ("ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary".equals(uri.getHost())) {
                // path[1] is the library name
                String[] path = slashPattern.split(uri.getPath());
                if (path.length > 1) {
                    Setup setup = Setup.getSetup();
                    Connection con = setup.getDBConnectionFromPool();

                    try {
                        ScriptLibrary library = new ScriptLibraryDao( con ).getByName(path[1]);
                        if (library == null) {
                            throw new BGException("Script library with name \"" + path[1] + "\" not found!");
                        }

                        // Evaluating in env's own namespace keeps the library's definitions
                        // visible to the calling script, and library.toString() is passed as the
                        // source name for error reporting.
                        env.eval(new StringReader(library.getScript()), env.getNameSpace(), library.toString());
                    } finally {
                        ServerUtils.closeConnection(con);
                    }
                }
            } else if ("seltevo.billing.server.script.bean.Function".equals(uri.getHost())) {
                String[] path = slashPattern.split(uri.getPath());
                if (path.length > 1) {
                    // For a path of "/12" the id is 12; this branch then uses the single-argument
                    // eval, with no namespace or source name.
                    int functionId = Utils.parseInt(path[1]);
                    final Setup setup = Setup.getSetup();
                    final Connection con = setup.getDBConnectionFromPool();

                    try {
                        Function function = new FunctionManager(con).getFunctionById(functionId);

                        env.eval(function.getScript());
                    } finally {
                        ServerUtils.closeConnection(con);
                    }
                }
            }

        }
    }

    /**
     * Prints each component the URI parser extracts from a sample function address, including the
     * query that follows the question mark.
     */
    public static void main(final String[] args) throws URISyntaxException {
        final URI uri = new URI("bgbs://seltevo.billing.server.script.bean.Function/1?ss");
        System.out.println(uri.getScheme());
        System.out.println(uri.getSchemeSpecificPart());
        System.out.println(uri.getHost());
        System.out.println(uri.getPath());
        System.out.println(uri.getFragment());
        System.out.println(uri.getQuery());
    }
}
