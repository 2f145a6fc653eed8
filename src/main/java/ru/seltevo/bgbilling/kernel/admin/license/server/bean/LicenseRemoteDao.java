/*
 * Talks to a remote license server over HTTP to list the licenses issued for this installation and
 * to fetch the text of one license. Both calls read the contract title, password and product id
 * from Setup and send them as request headers, with the action chosen by a query parameter on the
 * configured server URL. list() rejects any non-200 reply and parses the body line by line into
 * LicenseData entries marked as server-stored, while getLicenseText returns the reply body as it
 * arrives. When the contract title is blank neither method sends a request.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.server.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class LicenseRemoteDao
{
    private Setup setup = Setup.getSetup();

    public List<LicenseData> list() throws Exception
    {
        List<LicenseData> list = new ArrayList<LicenseData>();

        // A blank contract title means no remote license contract is configured, so the method
        // returns an empty list without contacting the server.
        String name = setup.get(KernelSetupKeys.LICENSE_CONTRACT_TITLE);
        if (Utils.notBlankString(name))
        {
            HttpClient httpClient = HttpClient.newHttpClient();
            {
                HttpRequest request = HttpRequest.newBuilder().uri(URI.create(setup.get(KernelSetupKeys.LICENSE_SERVER_URL) + "?action=list"))
                        .header("name", name)
                        .header("password", setup.get(KernelSetupKeys.LICENSE_CONTRACT_PASSWORD))
                        .header("copyId", setup.get(KernelSetupKeys.LICENSE_PRODUCT_ID))
                        .GET().build();

                HttpResponse<Stream<String>> response = httpClient.send(request, HttpResponse.BodyHandlers.ofLines());

                int statusCode = response.statusCode();
                // Any status other than 200 becomes a BGException whose message is the response
                // description, then " -> ", then the server's ErrorMessage header, or nothing
                // after the arrow if that header is absent.
                if(statusCode != 200)
                {
                    String message = response.toString();
                    message += " -> " + response.headers().firstValue("ErrorMessage").orElse("");

                    throw new BGException(message);
                }

                final DateFormat dateFormat = TimeUtils.getDateFormat("dd.MM.yyyy HH:mm:ss");

                // Each body line is tab-separated as id, creation date in dd.MM.yyyy HH:mm:ss,
                // hash and an optional count; a line with only three fields gets count 0.
                response.body().forEach(line -> {
                    String[] tokens = line.split("\t");
                    list.add(new LicenseData()
                            .setId(Utils.parseInt(tokens[0]))
                            .setCreateDate(TimeUtils.parseDate(tokens[1], dateFormat))
                            .setHash(tokens[2])
                            .setCount(tokens.length > 3 ? Utils.parseInt(tokens[3]) : 0)
                            .setStorage(Storage.SERVER));
                });
            }
        }

        return list;
    }

    public String getLicenseText(int licenseId) throws Exception
    {
        String name = setup.get(KernelSetupKeys.LICENSE_CONTRACT_TITLE);
        if (Utils.notBlankString(name))
        {
            HttpClient httpClient = HttpClient.newHttpClient();
            {
                HttpRequest request = HttpRequest.newBuilder().uri(URI.create(setup.get(KernelSetupKeys.LICENSE_SERVER_URL) + "?action=licenseText"))
                        .header("name", name)
                        .header("password", setup.get(KernelSetupKeys.LICENSE_CONTRACT_PASSWORD))
                        .header("copyId", setup.get(KernelSetupKeys.LICENSE_PRODUCT_ID))
                        .header("licenseId", String.valueOf(licenseId))
                        .GET().build();

                // The body is read as one string and returned as it arrives, and the status code
                // is not examined here.
                var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                return response.body();
            }
        }

        // Reached only when the contract title is blank, so no request was made.
        return "";
    }
}
