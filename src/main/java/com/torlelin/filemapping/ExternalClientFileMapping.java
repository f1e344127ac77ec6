package com.torlelin.filemapping;

import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.agent.CommandContext;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the paths a remote client names to paths on this machine and back. A client's relative
 * paths live under its own folder; aliases map a client folder onto a local one. DEFAULT maps
 * every path to itself.
 */
public class ExternalClientFileMapping {
    public static final ExternalClientFileMapping DEFAULT = new ExternalClientFileMapping(null);

    private static final Logger log = Logger.getLogger(ExternalClientFileMapping.class);

    private final File root;
    private final Map<String, File> aliases = new LinkedHashMap<>();

    public ExternalClientFileMapping(String clientFolder) {
        root = clientFolder == null ? null
                : new File(new File(AppEnvironment.getApplicationBaseDir(), "clients"), clientFolder);
    }

    public String getLocalPath(String clientPath) {
        if (root == null || clientPath == null) {
            return clientPath;
        }
        for (Map.Entry<String, File> alias : aliases.entrySet()) {
            if (clientPath.startsWith(alias.getKey())) {
                return new File(alias.getValue(), clientPath.substring(alias.getKey().length())).getAbsolutePath();
            }
        }
        File file = new File(clientPath);
        return file.isAbsolute() ? clientPath : new File(root, clientPath).getAbsolutePath();
    }

    public String getClientPath(String localPath) {
        if (root == null || localPath == null) {
            return localPath;
        }
        String absolute = new File(localPath).getAbsolutePath();
        for (Map.Entry<String, File> alias : aliases.entrySet()) {
            String dir = alias.getValue().getAbsolutePath();
            if (absolute.startsWith(dir)) {
                return alias.getKey() + absolute.substring(dir.length());
            }
        }
        return localPath;
    }

    public String convertToAbsolutePath(String clientPath) {
        return new File(getLocalPath(clientPath)).getAbsolutePath();
    }

    /**
     * The path relative to the client's folder, or the path itself when it lies outside it.
     */
    public String getRelativePath(String absolutePath) {
        if (root == null || absolutePath == null) {
            return absolutePath;
        }
        String rootPath = root.getAbsolutePath() + File.separator;
        return absolutePath.startsWith(rootPath) ? absolutePath.substring(rootPath.length()) : absolutePath;
    }

    /**
     * The local file to write for a client path; an existing one is kept unless overwrite is set.
     */
    public String createFileMapping(String clientPath, boolean overwrite) {
        File file = new File(getLocalPath(clientPath));
        if (file.exists() && !overwrite) {
            throw new IllegalStateException("File already exists: " + clientPath);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        return file.getAbsolutePath();
    }

    public void addExternalClientToLocalMachineMapping(String alias, String localDirPath, boolean notifyUser) {
        aliases.put(alias, new File(localDirPath));
        if (notifyUser) {
            log.info("Client path " + alias + " is mapped to " + localDirPath);
        }
    }

    /**
     * Copies a file or folder into the client's folder and answers the local path of the copy.
     */
    public String saveToHeadlessDirectory(File file) {
        File target = root == null ? file : new File(root, file.getName());
        try {
            if (file.isDirectory() && !target.equals(file)) {
                FileUtils.copyDirectory(file, target);
            } else if (!target.equals(file)) {
                FileUtils.copyFile(file, target);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not copy " + file + " to " + target, e);
        }
        return target.getAbsolutePath();
    }

    /**
     * Tells the client where a file it asked for was written: the client path under "path", or
     * "jsonPath" for a report file.
     */
    public void addAdditionalHeadlessInfo(CommandContext st, String path, boolean isJson) {
        st.addProperty(isJson ? "jsonPath" : "path", getClientPath(getRelativePath(path)));
    }
}
