/*
 * Exposes module, installed-component and service management as a web service. Reads mostly come
 * from the ModuleCache singleton, while writes go through ModuleManager, ServiceDao or the service
 * directory on the request connection and then publish a ModulesChangedEvent or
 * ServicesChangedEvent. Component download and availability checks build their URLs from the
 * configured base URL plus a version and set. Those two values are read lazily from
 * /data/files.dat and kept in instance fields. Client module packets are zipped from local jars
 * under client.jars, or else taken from a blob in the installed_modules table.
 */
package ru.seltevo.bgbilling.kernel.module.server.service;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.server.installer.InstallerModule;
import ru.seltevo.bgbilling.server.installer.ScanUtils;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleService")
public class ModuleServiceImpl
    extends AbstractService
    implements ModuleService
{
    /**
     * Holds the text after the "version:" prefix in files.dat. It stays null until loadVesionInfo
     * finds such a line, and while it is null every getVersion call re-reads the file.
     */
    private String version = null;

    /**
     * Holds the text after the "set:" prefix in files.dat, loaded and retried the same way as
     * version.
     */
    private String versionSet = null;


    @Override
    public int moduleAdd(String module, String title) throws BGException {
        return tryReturn(() -> {
            // The name is resolved against the cache of installed components, so an unknown name
            // fails before anything is written to the database.
            BGInstalledModule installedModule = ModuleCache.getInstance().getInstalledModule(module);
            if (installedModule == null) {
                throw new BGMessageException("Модуль " + module + " не найден!");
            }
            int result = new ModuleManager(getConnection()).addModule(installedModule, title, userId);
            // Tasks are reloaded right after the insert on the same request, whereas the change
            // event is only handed to publishAfterCommit.
            TaskCache.getInstance().reloadTasks();
            context.publishAfterCommit(new ModulesChangedEvent(userId));
            return result;
        });
    }

    @Override
    public void moduleUpdate(BGModule module) throws BGException {
        tryCall(() -> {
            // A non-positive id cannot refer to a stored module, so it is rejected before the
            // update.
            if (module.getId() <= 0) throw new BGIllegalArgumentException();
            new ModuleManager(getConnection()).updateModule(module);
            context.publishAfterCommit(new ModulesChangedEvent(userId));
        });
    }

    @Override
    public void moduleDelete(int id) throws BGException {
        // Runs outside tryCall. The services check comes first, so a module with services is
        // refused even before its existence is checked.
        ModuleCache cache = ModuleCache.getInstance();
        if (cache.getModuleServicesList(id).size() > 0) {
            throw new BGMessageException("Невозможно удалить модуль содержащий услуги.");
        }
        BGModule module = cache.getModule(id);
        if (module == null) {
            throw new BGMessageException("Не найден модуль с кодом: " + id);
        }
        // Both the installed component and the module instance id are passed to the manager for
        // deletion.
        new ModuleManager(getConnection()).deleteModule(module.getInstalledModule(), id);
        context.publishAfterCommit(new ModulesChangedEvent(userId));
    }

    @Override
    public List<BGModule> moduleList() throws BGException {
        return ModuleCache.getInstance().getModulesList();
    }

    @Override
    public List<BGModule> moduleByNameList(String name)
            throws BGException {
        return ModuleCache.getInstance().getModulesList(name);
    }

    @Override
    public List<BGInstalledModule> installedModuleList()
            throws BGException {
        // Keeps only MODULE entries; installedPluginList applies the same filter for PLUGIN.
        return ModuleCache.getInstance().getInstalledModulesList().stream().filter(n -> n.getType() == ComponentType.MODULE).toList();
    }

    @Override
    public List<BGInstalledModule> installedPluginList()
            throws BGException {
        return ModuleCache.getInstance().getInstalledModulesList().stream().filter(n -> n.getType() == ComponentType.PLUGIN).toList();
    }

    @Override
    public Set<Integer> contractModuleIds(int contractId)
            throws BGException {
        return tryReturn(() -> {
            return new ContractModuleManager(getConnection()).getContractModuleSet(contractId);
        });
    }

    @Override
    public List<BGModule> contractModules(int contractId)
            throws BGException {

        return tryReturn(() -> {
            return new ContractModuleManager(getConnection()).getContractModules(contractId);
        });
    }

    @Override
    public List<BGInstalledModule> installedClientModuleList() throws BGException {
        // Each ModuleInfo from ScanUtils maps name to title, packetName to name, and build to
        // build.
        List<BGInstalledModule> result = new ArrayList<BGInstalledModule>();

        ScanUtils su = new ScanUtils(getConnection());
        for (ScanUtils.ModuleInfo mi : su.getModulesInfo(null)) {
            BGInstalledModule module = new BGInstalledModule()
                    .setTitle(mi.name)
                    .setName(mi.packetName)
                    .setBuild(mi.build)
                    .setName(mi.packetName);
            result.add(module);
        }
        return result;
    }

    @Override
    public void installedClientModulePacketGet(final String name, Holder<DataHandler> result) throws BGException {
        tryCall(() -> {
            if (Utils.isBlankString(name)) {
                throw new BGIllegalArgumentException();
            }
            // Receives either the zip built from local jars or the raw database blob; its bytes
            // become the returned attachment.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(100000);
            // Set once the local directory has produced a zip, which suppresses the database
            // fallback.
            boolean fl = false;

            File clientJarDir = new File("client.jars");
            if (clientJarDir.exists()) {
                File nameJarDir = new File(clientJarDir, name);
                // After normalization the target must stay under client.jars. For example, the
                // name "../conf" normalizes to "conf" and is rejected.
                if (!nameJarDir.toPath().normalize().startsWith(clientJarDir.toPath().normalize())) {
                    throw new BGIllegalArgumentException();
                }
                if (nameJarDir.exists()) {
                    ZipOutputStream zipOutputStream = new ZipOutputStream(baos);
                    // Only names ending in ".jar" are copied, each as a top-level entry named
                    // after the file.
                    for (String jarName : nameJarDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name != null && name.endsWith(".jar");
                        }
                    })) {
                        ZipEntry zipEntry = new ZipEntry(jarName);
                        // The entry timestamp is the packing time, not the jar's modification
                        // time.
                        zipEntry.setTime(System.currentTimeMillis());
                        zipOutputStream.putNextEntry(zipEntry);

                        // A 1 KB heap buffer is used; flip and clear reset it each round, and
                        // count bytes are written from the start of its backing array.
                        ByteBuffer buffer = ByteBuffer.allocate(1024);
                        FileInputStream fileInputStream = new FileInputStream(new File(nameJarDir, jarName));
                        FileChannel jarFileChannel = fileInputStream.getChannel();
                        int count;
                        while ((count = jarFileChannel.read(buffer)) != -1) {
                            buffer.flip();
                            zipOutputStream.write(buffer.array(), 0, count);
                            buffer.clear();
                        }
                        jarFileChannel.close();
                        fileInputStream.close();

                        zipOutputStream.closeEntry();
                    }
                    zipOutputStream.flush();
                    zipOutputStream.close();

                    // This is set even when the directory holds no jars, in which case an empty
                    // zip is returned and the database is not consulted.
                    fl = true;
                }
            }

            // no local client jars: fall back to the archive stored in the database
            if (!fl) {
                // With no row, or a NULL client_zip, the buffer stays empty and a zero-length
                // attachment is returned.
                String query =
                        "SELECT client_zip FROM installed_modules WHERE name=?";
                try (PreparedStatement ps = getConnection().prepareStatement(query)) {
                    ps.setString(1, name);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            byte[] data = rs.getBytes(1);
                            if (data != null) {
                                OutputStream out = baos;
                                out.write(data);
                                out.flush();
                                out.close();
                            }
                        }
                    }
                }
            }

            // The same stream object is returned on every getInputStream call, so its content can
            // be consumed only once.
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            result.value = new DataHandler(new DataSource() {
                @Override
                public String getContentType() {
                    return "application/octet-stream";
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    return bais;
                }

                @Override
                public String getName() {
                    // The attachment is named after the requested module with a ".zip" suffix,
                    // e.g. "foo" gives "foo.zip".
                    return name
                            + ".zip";
                }

                @Override
                public OutputStream getOutputStream() throws IOException {
                    // Returns null because this source is read-only.
                    return null;
                }
            });
        });
    }

    @Override
    public void componentInstall(String zipName) throws BGException {
        tryCall(() -> {
            if (zipName == null) {
                throw new BGMessageException("zipName == null");
            }

            // without /lib/server on the classpath only the components part of the archive is unpacked
            URL libServerDirURL = ModuleServiceImpl.class.getResource("/lib/server");
            // ide is true when /lib/server is absent from the classpath, which limits extraction
            // to entries under "components".
            boolean ide = libServerDirURL == null;

            HttpClient client = HttpClient.newHttpClient();

            // The URL is built as base + version + "/sets/" + set + "/" + zipName. For version V,
            // set S and zip a.zip with the default base this gives ".../download/V/sets/S/a.zip",
            // so a configured base needs a trailing slash.
            HttpRequest request = HttpRequest.newBuilder(
                    URI.create(getSetup().get("module.download.url", "https://vendor.example/download/") + getVersion() + "/sets/" + getVersionSet() + "/" + zipName))
                    .header("accept", "application/zip")
                    .build();

            try (InputStream inputStream = client.send(request, HttpResponse.BodyHandlers.ofInputStream()).body();
                 ZipInputStream zipIn = new ZipInputStream(inputStream)) {

                // The install root is the parent of the /lib resource directory. If /lib is not
                // found, the archive is downloaded but nothing is extracted.
                URL billingRootDirURL = ModuleServiceImpl.class.getResource("/lib");
                if (billingRootDirURL != null) {
                    Path billingRootDirPath = Paths.get(billingRootDirURL.toURI()).getParent().normalize();

                    ZipEntry entry = zipIn.getNextEntry();
                    while (entry != null) {
                        if (!ide || entry.getName().startsWith("components")) {
                            Path path = billingRootDirPath.resolve(entry.getName()).normalize();
                            // Rejects entries that resolve outside the root, such as "../x". This
                            // aborts the install, but files already extracted remain in place.
                            if (!path.startsWith(billingRootDirPath)) {
                                throw new BGMessageException("Недопустимый путь в архиве: " + entry.getName());
                            }
                            if (entry.isDirectory()) {
                                Files.createDirectories(path);
                            } else {
                                // Copies only the current entry, because ZipInputStream reports
                                // end of stream at the entry boundary. Existing files are
                                // overwritten.
                                Files.copy(zipIn, path, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        zipIn.closeEntry();
                        entry = zipIn.getNextEntry();
                    }
                }
            }
        });
    }

    @Override
    public void componentUninstall(String name) throws BGException {
        tryCall(() -> {
            BGInstalledModule installedModule = ModuleCache.getInstance().getInstalledModule(name);

            if (installedModule != null) {
                ModuleManager moduleManager = new ModuleManager(getConnection());
                // Module instances are looked up by component name, and removal only proceeds when
                // none exist.
                List<BGModule> modules = moduleManager.getModules(installedModule.getName());
                if (modules.isEmpty()) {
                    moduleManager.deleteInstalledComponent(name);
                    // Published immediately through EventProcessor, not after commit, with user 0
                    // and the flag set to true.
                    EventProcessor.getInstance().publish(new ModulesChangedEvent(0, true));
                } else {
                    StringBuffer buf = new StringBuffer();
                    // Instance titles are comma-joined, e.g. "A, B", for the error message.
                    modules.forEach(m -> buf.append(buf.length() > 0 ? ", " : "").append(m.getTitle()));

                    throw new BGMessageException(String.format("Удаление не доступно. Есть экземпляры модуля (%s), необходимо сначала удалить их", buf.toString()));
                }
            } else {
                throw new BGMessageException("installedModule == null");
            }
        });
    }

    @Override
    public List<String> componentAvailable() throws BGException {
        return tryReturn(() -> {
            List<String> components = new ArrayList<>();

            List<BGInstalledModule> list = ModuleCache.getInstance().getInstalledModulesList();

            HttpClient client = HttpClient.newHttpClient();

            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(getSetup().get("module.download.url", "https://vendor.example/download/") + getVersion() + "/sets/" + getVersionSet() + "/files.dat"))
                    .header("accept", "plain/text")
                    .build();

            // Each line of the remote files.dat is tab-separated. The first field, minus an
            // optional "name:" prefix, is the component name, so "name:foo\t..." yields "foo".
            client.send(request, HttpResponse.BodyHandlers.ofLines()).body().forEach(l -> {
                String name = l.split("\t")[0];
                if (name.startsWith("name:")) {
                    name = name.substring(5);
                }
                String n = name;
                // Lines whose name matches an already installed component are dropped; other lines
                // are returned whole, not just their name.
                if (!list.stream().anyMatch(c -> c.getName().equals(n))) {
                    components.add(l);
                }
            });
            return components;
        });
    }

    @Override
    public void componentReinstall(int id)
            throws BGException {
        // Runs outside tryCall and silently does nothing for an id that has no installed
        // component.
        ModuleCache moduleCache = ModuleCache.getInstance();
        BGInstalledModule bgInstalledModule = moduleCache.getInstalledModulesList().stream().filter(a ->
                a.getId() == id).findAny().orElse(null);

        if (bgInstalledModule == null) {
            return;
        }

        boolean plugin = ComponentType.PLUGIN == bgInstalledModule.getType();

        Path path = Paths.get("./components");
        if (Files.exists(path)) {
            String componentName = bgInstalledModule.getName();
            if (plugin) {
                // For plugins only the last dot-separated segment is used, so "a.b.c" becomes "c".
                String[] tokens = componentName.split("\\.");
                componentName = tokens[tokens.length - 1];
            }
            Path updatePath = Paths.get(path.toString(), componentName, "update");
            // The update marker is only overwritten with "true" if it already exists as a regular
            // file. Write errors are printed and ignored, so hash clearing below still runs.
            if (Files.exists(updatePath) && Files.isRegularFile(updatePath)) {
                try {
                    Files.writeString(updatePath, "true");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // For each module instance of this component, the installer hash is cleared under "m" plus
        // the module id for MODULE types, or under the bare id for other types.
        for (BGModule bgModule : moduleCache.getModulesList()) {
            if (bgModule.getInstalledModule().getId() == id) {
                InstallerModule.clearHashById((ComponentType.MODULE == bgInstalledModule.getType() ? "m" : "") + bgModule.getId());
            }
        }
        // Plugins additionally clear the hash keyed by the installed component id.
        if (plugin) {
            InstallerModule.clearHashById(String.valueOf(bgInstalledModule.getId()));
        }
    }

    /**
     * Triggers a load of files.dat on first use. It returns null if the file has no "version:"
     * line or is not on the classpath.
     */
    private String getVersion() throws Exception {
        if (version == null) {
            loadVesionInfo();
        }
        return version;
    }

    private String getVersionSet() throws Exception {
        if (versionSet == null) {
            loadVesionInfo();
        }
        return versionSet;
    }

    /**
     * Scans /data/files.dat line by line, skipping 8 characters after "version:" and 4 after
     * "set:", so "set:S" yields "S". Later matching lines overwrite earlier ones, and a missing
     * resource leaves both fields unchanged.
     */
    private void loadVesionInfo() throws Exception {
        URL filesDatURL = ModuleServiceImpl.class.getResource("/data/files.dat");
        if (filesDatURL != null) {
            Files.lines(Paths.get(filesDatURL.toURI())).forEach(l -> {
                if (l.startsWith("version:")) {
                    version = l.substring(8);
                } else if (l.startsWith("set:")) {
                    versionSet = l.substring(4);
                }
            });
        }
    }

    @Override
    public List<Service> moduleServiceList(int moduleId) throws BGException {
        return ModuleCache.getInstance().getModuleServicesList(moduleId);
    }

    @Override
    public List<Service> moduleUsedServiceList(int moduleId) throws BGException {
        return ModuleCache.getInstance().getModuleUsedServicesList(moduleId);
    }

    @Override
    public List<Service> serviceList(int moduleId) throws BGException {
        return tryReturn(() -> {
            // A positive moduleId lists that module's services through the DAO. Zero or negative
            // returns every item in the service directory, cast through a raw list.
            if (moduleId > 0) {
                try (ServiceDao serviceDao = new ServiceDao(getConnection())) {
                    return serviceDao.list(moduleId);
                }
            } else {
                return (List)getServiceDirectory().directoryItems();
            }
        });
    }

    @Override
    public Service serviceGet(int serviceId) throws BGException {
        return tryReturn(() -> {
            return (Service)getServiceDirectory().getDirectoryItem(serviceId);
        });
    }

    @Override
    public int serviceUpdate(Service service) throws BGException {
        return tryReturn(() -> {
            // The id returned is read from the passed object after the directory update call.
            getServiceDirectory().updateDirectoryItem(service);
            context.publishAfterCommit(new ServicesChangedEvent(userId));
            return service.getId();
        });
    }

    @Override
    public void serviceDelete(int id) throws BGException {
        tryCall(() -> {
            // The delete goes through the service directory, and the change event is queued to go
            // out after commit.
            getServiceDirectory().deleteDirectoryItem(id);
            context.publishAfterCommit(new ServicesChangedEvent(userId));
        });
    }
}
