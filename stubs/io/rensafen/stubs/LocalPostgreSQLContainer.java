/*
 * Stand-in for the Docker engine running the postgres image: no Docker engine runs on these machines.
 * Its start runs a real PostgreSQL server from Debian's postgresql package in a temporary folder, as the
 * postgres OS user when run as root, with the container's database, user, password, copied files and
 * '-c name=value' command arguments.
 */
package io.rensafen.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.springframework.util.FileSystemUtils;
import org.testcontainers.images.builder.Transferable;
import org.testcontainers.postgresql.PostgreSQLContainer;
import org.testcontainers.utility.DockerImageName;

/**
 * A {@link PostgreSQLContainer} whose server is a local PostgreSQL server instead of a container.
 */
public class LocalPostgreSQLContainer extends PostgreSQLContainer {

    private static final boolean ROOT = "root".equals(System.getProperty("user.name"));

    private final Map<String, Transferable> files = new LinkedHashMap<>();

    private Path directory;

    private int port;

    /**
     * Create a container for the given postgres image name.
     * @param imageName the image name
     */
    public LocalPostgreSQLContainer(String imageName) {
        super(DockerImageName.parse(imageName).asCompatibleSubstituteFor("postgres"));
    }

    @Override
    public PostgreSQLContainer withCopyToContainer(Transferable transferable, String containerPath) {
        this.files.put(containerPath, transferable);
        return super.withCopyToContainer(transferable, containerPath);
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        try {
            this.directory = Files.createTempDirectory("local-postgres");
            Path root = this.directory.resolve("root");
            copyFiles(root);
            Path passwordFile = Files.writeString(this.directory.resolve("password"), getPassword());
            if (ROOT) {
                run("chown", "-R", "postgres", this.directory.toString());
            }
            this.port = boundPort();
            Path data = this.directory.resolve("data");
            run(bin("initdb"), "-D", data.toString(), "-U", getUsername(), "--pwfile=" + passwordFile,
                    "--auth-local=trust", "--auth-host=scram-sha-256", "-E", "UTF8");
            List<String> options = new ArrayList<>(List.of("-p", String.valueOf(this.port), "-k",
                    this.directory.toString(), "-c", "listen_addresses=localhost"));
            String[] command = getCommandParts();
            for (int i = 0; i < command.length - 1; i++) {
                if (command[i].equals("-c")) {
                    options.add("-c");
                    options.add("'" + localPaths(command[++i], root) + "'");
                }
            }
            run(bin("pg_ctl"), "-D", data.toString(), "-l", this.directory.resolve("log").toString(), "-w",
                    "-o", String.join(" ", options), "start");
            if (!getDatabaseName().equals("postgres")) {
                run(bin("createdb"), "-h", this.directory.toString(), "-p", String.valueOf(this.port), "-U",
                        getUsername(), getDatabaseName());
            }
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void copyFiles(Path root) throws IOException {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(archive)) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            files().forEach((path, file) -> file.transferTo(tar, path));
        }
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new ByteArrayInputStream(archive.toByteArray()))) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                Path target = local(root, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                }
                else {
                    Files.createDirectories(target.getParent());
                    Files.copy(tar, target);
                }
                Files.setPosixFilePermissions(target, permissions(entry.getMode()));
            }
        }
    }

    private Map<String, Transferable> files() {
        Map<String, Transferable> files = new LinkedHashMap<>(this.files);
        getCopyToFileContainerPathMap().forEach((file, path) -> files.put(path, file));
        return files;
    }

    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int i = 0; i < all.length; i++) {
            if ((mode & (0400 >> i)) != 0) {
                permissions.add(all[i]);
            }
        }
        return permissions;
    }

    private String localPaths(String setting, Path root) {
        String result = setting;
        for (String path : files().keySet()) {
            result = result.replace(path, local(root, path).toString());
        }
        return result;
    }

    private static Path local(Path root, String containerPath) {
        return root.resolve(containerPath.replaceFirst("^/+", ""));
    }

    private int boundPort() throws IOException {
        for (String binding : getPortBindings()) {
            String[] ports = binding.split(":");
            if (ports.length == 2 && ports[1].replace("/tcp", "").equals(String.valueOf(POSTGRESQL_PORT))) {
                return Integer.parseInt(ports[0]);
            }
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String bin(String command) throws IOException {
        try (Stream<Path> versions = Files.list(Path.of("/usr/lib/postgresql"))) {
            Path version = versions.max((a, b) -> Integer.compare(Integer.parseInt(a.getFileName().toString()),
                    Integer.parseInt(b.getFileName().toString()))).orElseThrow();
            return version.resolve("bin").resolve(command).toString();
        }
    }

    private static void run(String... command) throws IOException {
        List<String> line = new ArrayList<>(ROOT && !command[0].equals("chown")
                ? List.of("runuser", "-u", "postgres", "--") : List.of());
        line.addAll(Arrays.asList(command));
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0) {
                throw new IllegalStateException("Command " + line + " failed:\n" + output);
            }
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String getHost() {
        return "localhost";
    }

    @Override
    public Integer getMappedPort(int originalPort) {
        if (this.directory == null || originalPort != POSTGRESQL_PORT) {
            throw new IllegalArgumentException("Requested port (" + originalPort + ") is not mapped");
        }
        return this.port;
    }

    @Override
    public boolean isRunning() {
        return this.directory != null;
    }

    @Override
    public void stop() {
        if (this.directory == null) {
            return;
        }
        try {
            run(bin("pg_ctl"), "-D", this.directory.resolve("data").toString(), "-m", "fast", "-w", "stop");
            FileSystemUtils.deleteRecursively(this.directory);
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        finally {
            this.directory = null;
        }
    }

}
