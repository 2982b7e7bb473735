/*
 * Runs MainProxyBody4 in a separate JVM against a GreenMail IMAP mailbox and the SefazStub HTTPS
 * server. It then checks the files left in run/save and run/erro, the program's log, and which
 * mails the program marked read. Setup runs stubs/certs.sh for certificates and configuration,
 * starts GreenMail, and launches SefazStub in its own JVM, waiting until port 443 answers. Each
 * test starts from empty mailboxes and output folders, delivers mail with deliver or deliverRaw,
 * and calls run, which rewrites chosen parameters of a config before starting the program. The
 * folder, the mailbox and the SEFAZ process are shared static state, so the tests cannot run at
 * the same time.
 */
package xmlloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as a user does (MainProxyBody4 in its own JVM, config stubs/config-local*.xml
 * with folders under run/) against GreenMail and the SEFAZ stand-in on loopback.
 */
class XmlLoaderRunTest {
    /**
     * Resolved from the working directory, so the tests must start at the project root.
     */
    static final Path STUBS = Path.of("stubs").toAbsolutePath();
    /**
     * The first two digits of each key are the state code that the query classes take from it: 35
     * and 43 here.
     */
    static final String NFE_OK = "35261298765432000198550010000001011000001010";
    static final String CTE_OK = "43261298765432000198570010000002011000002010";

    @TempDir
    static Path dir;
    static GreenMail greenMail;
    static GreenMailUser user;
    static Process sefaz;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Writes certificates to run/certs and configuration to run/conf inside the temporary
        // folder.
        exec(dir, "bash", STUBS + "/certs.sh", "run/certs", "run/conf");
        greenMail = new GreenMail(ServerSetupTest.IMAP);
        greenMail.start();
        user = greenMail.setUser("loader@localhost", "loader", "secret");
        // Started from the temporary folder so that its relative keystore path resolves under
        // run/certs.
        sefaz = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", STUBS + "/SefazStub.java", "run/certs/sefaz-server.p12", STUBS + "/sefaz-dados.txt")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("sefaz.out").toFile()).start();
        waitForPort(443);
    }

    static void waitForPort(int port) throws Exception {
        // Up to 100 tries 200 ms apart, about 20 seconds in all. A refused connect throws and
        // leads to a sleep; a successful one closes the probe and returns.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    @AfterAll
    static void stopStandIns() {
        greenMail.stop();
        sefaz.destroy();
    }

    @BeforeEach
    void cleanFolders() throws Exception {
        // Purged before each test so that seen() and the program see only that test's mail.
        greenMail.purgeEmailFromAllMailboxes();
        for (String f : new String[] {"save", "erro", "log", "logN"}) {
            // Recreated empty so that exists() reflects only the current test's run.
            FileUtils.deleteDirectory(dir.resolve("run/" + f).toFile());
            Files.createDirectories(dir.resolve("run/" + f));
        }
    }

    static void exec(Path cwd, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.txt").toFile()));
        // Every process started here, certs.sh included, sees the SoftHSM configuration that holds
        // the A3 token.
        pb.environment().put("SOFTHSM2_CONF", dir.resolve("run/certs/softhsm2.conf").toString());
        Process p = pb.start();
        // The output of all processes accumulates in out.txt, which the exit-code check prints
        // whole on failure.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), String.join(" ", command));
        assertEquals(0, p.exitValue(), Files.readString(dir.resolve("out.txt")));
    }

    /** Mails with the given attachments: stubs/exemplo files, or "name=content" made here. */
    static void deliver(String subject, String... attachments) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Seguem os documentos.");
        multipart.addBodyPart(text);
        for (String a : attachments) {
            // A '=' makes an in-memory file: the text before the first '=' is the name and the
            // rest is its UTF-8 content. For example, quebrado.xml=<nfeProc><NFe> gives a
            // quebrado.xml with unclosed XML.
            String name = a.contains("=") ? a.substring(0, a.indexOf('=')) : a;
            byte[] data = a.contains("=") ? a.substring(a.indexOf('=') + 1).getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(STUBS.resolve("exemplo/" + a));
            MimeBodyPart part = new MimeBodyPart();
            // Every attachment is application/octet-stream, so only its file name tells it apart.
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
            part.setFileName(name);
            multipart.addBodyPart(part);
        }
        msg.setContent(multipart);
        msg.saveChanges();
        user.deliver(msg);
    }

    /** A mail given whole, headers and body as they travel. */
    static void deliverRaw(String raw) throws Exception {
        // Parsing raw text keeps the headers as written, such as the invalid transfer encoding
        // 8-bit that one test needs.
        user.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))));
    }

    static boolean seen(String subject) throws Exception {
        // Reads the server's stored flags rather than doing an IMAP fetch, so checking cannot
        // itself mark a mail read. The first mail with the given subject decides.
        for (StoredMessage m : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
            if (subject.equals(m.getMimeMessage().getSubject())) {
                return m.getFlags().contains(Flags.Flag.SEEN);
            }
        }
        throw new AssertionError("no mail " + subject);
    }

    /** Runs the program with stubs/<config> (and linux, unless null), each "param_N=value" pair replacing that value; returns the log. */
    static String run(String config, String linux, String... params) throws Exception {
        String xml = Files.readString(STUBS.resolve(config));
        for (String p : params) {
            String[] kv = p.split("=", 2);
            // The value is split at the first '=' only and stored in Base64 in place of the
            // element's first text. For example, param_11=errada gives <param_11>ZXJyYWRh<.
            xml = xml.replaceFirst("<" + kv[0] + ">[^<]*<", "<" + kv[0] + ">"
                    + Base64.getEncoder().encodeToString(kv[1].getBytes(StandardCharsets.UTF_8)) + "<");
        }
        Files.writeString(dir.resolve("cfg.xml"), xml);
        // jdk.net.hosts.file makes the child JVM resolve host names from stubs/hosts only. The
        // class path is Surefire's if set, otherwise this JVM's.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + STUBS + "/hosts",
                "-Dmail.imap.port=" + ServerSetupTest.IMAP.getPort(), "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "xmlloader.MainProxyBody4", "cfg.xml"));
        if (linux != null) {
            command.add(linux);
        }
        exec(dir, command.toArray(new String[0]));
        // The log is read from run/log only for system S and from run/logN otherwise; a missing
        // log gives an empty string.
        File log = dir.resolve("S".equals(linux) ? "run/log/xmlloader.log" : "run/logN/xmlloader.log").toFile();
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    static boolean exists(String path) {
        return dir.resolve("run/" + path).toFile().exists();
    }

    @Test
    void mailboxDocumentsAreFiledBySefazAnswer() throws Exception {
        // 8-bit is not a valid transfer encoding (8bit is), so reading the body fails with the
        // Unknown encoding message asserted below.
        deliverRaw("Subject: codificacao errada\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: 8-bit\r\n\r\nola\r\n");
        deliver("nfe", "nfe-autorizada.xml", "nfse.xml", "leiame.txt=texto");
        // A second nfse.xml does not overwrite the first. It is saved with a prefix of eight
        // digits, an underscore and six digits, as the filter below checks.
        deliver("nfse de novo", "nfse.xml");
        deliver("cancelada", "nfe-cancelada.xml");
        deliver("denegada e desconhecida", "nfe-denegada.xml", "nfe-desconhecida.xml");
        // quebrado.xml is not well-formed and sem-protocolo.xml has no protocol; each ends up in
        // erro under its own prefix.
        deliver("invalidos", "pedido-invalido.xml", "quebrado.xml=<nfeProc><NFe>", "sem-protocolo.xml=<nfeProc><NFe/></nfeProc>");
        deliver("cte", "cte-autorizado.xml");
        deliver("cte desconhecido", "cte-desconhecido.xml");
        MimeMessage plain = new MimeMessage(Session.getInstance(new Properties()));
        plain.setSubject("so texto");
        plain.setText("sem anexo");
        user.deliver(plain);
        // A mail that is a single base64 attachment with no multipart; the saved file must equal
        // the sample.
        deliverRaw("Subject: anexo unico\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=nota-unica.xml\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(STUBS.resolve("exemplo/nfe-autorizada.xml"))) + "\r\n");

        String log = run("config-local.xml", "S");

        assertTrue(log.contains("Iniciando Processamento - v.042") && log.contains("Fim Processamento"), log);
        assertTrue(exists("save/NFE_nfe-autorizada.xml"), log);
        assertTrue(exists("save/nfse.xml"), log);
        String[] renamed = dir.resolve("run/save").toFile().list((d, n) -> n.matches("\\d{8}_\\d{6}_nfse\\.xml"));
        assertEquals(1, renamed.length, log);
        assertFalse(exists("save/leiame.txt"));
        assertTrue(exists("erro/CANC_nfe-cancelada.xml"), log);
        assertTrue(exists("erro/NFE_NAUTORIZ_nfe-denegada.xml"), log);
        // An NF-e unknown to SEFAZ is saved neither under its plain name nor with the I_ prefix.
        assertFalse(exists("save/nfe-desconhecida.xml") || exists("save/I_nfe-desconhecida.xml"), log);
        assertTrue(exists("erro/INVALIDO_pedido-invalido.xml"), log);
        assertTrue(exists("erro/INVALIDO_quebrado.xml"), log);
        assertTrue(exists("erro/ARQ_NAO_VALID_SRF_sem-protocolo.xml"), log);
        assertTrue(exists("save/CTE_cte-autorizado.xml"), log);
        assertFalse(exists("save/cte-desconhecido.xml") || exists("save/I_cte-desconhecido.xml"), log);
        assertTrue(log.contains("Situação CTe: 217"), log);
        assertTrue(log.contains("so texto - Esta mensagem está com formatação errada!"), log);
        assertTrue(log.contains("Unknown encoding: 8-bit - codificacao errada"), log);
        assertEquals(Files.readString(STUBS.resolve("exemplo/nfe-autorizada.xml")), Files.readString(dir.resolve("run/save/NFE_nota-unica.xml")));
        for (String s : new String[] {"codificacao errada", "anexo unico", "nfe", "nfse de novo", "cancelada", "denegada e desconhecida", "invalidos", "cte"}) {
            assertTrue(seen(s), s);
        }
    }

    @Test
    void documentsThatCannotBeCheckedLeaveTheMailUnread() throws Exception {
        // The status service reports these states as unavailable, so the documents cannot be
        // checked: nothing is saved and both mails stay unread.
        deliver("nfe mg", "nfe-uf-paralisada.xml");
        deliver("cte ms", "cte-uf-paralisada.xml");
        String log = run("config-local.xml", "S");
        assertTrue(log.contains("Serviço NFE Indisponível SEFAZ MG"), log);
        assertTrue(log.contains("Serviço CTe Indisponível SEFAZ MS"), log);
        assertFalse(exists("save/nfe-uf-paralisada.xml") || exists("save/I_nfe-uf-paralisada.xml"), log);
        assertFalse(seen("nfe mg") || seen("cte ms"));

        // Purged so that seen() finds only the mails from the runs below.
        greenMail.purgeEmailFromAllMailboxes();
        deliver("senha errada", "nfe-autorizada.xml");
        // param_11 carries the certificate password; for the A3 config below it is the token PIN.
        log = run("config-local.xml", "S", "param_11=errada");
        assertTrue(log.contains("Senha do Certificado Digital esta incorreta ou Certificado inválido."), log);
        assertFalse(seen("senha errada"));

        deliver("expirado", "nfe-autorizada.xml");
        // param_22 is the certificate file path; expirado.pfx comes from certs.sh.
        log = run("config-local.xml", "S", "param_22=run/certs/expirado.pfx");
        assertTrue(log.contains("Certificado Expirado!"), log);
        assertFalse(seen("expirado") || exists("save/NFE_nfe-autorizada.xml"));
    }

    @Test
    void a3TokenChecksTheNfeWithTheTokenKey() throws Exception {
        deliver("a3", "nfe-autorizada.xml");
        // The A3 config takes the key from the token. The saved name has no NFE_ prefix, unlike in
        // the A1 runs.
        String log = run("config-local-a3.xml", "S");
        assertTrue(exists("save/nfe-autorizada.xml"), log);
        assertTrue(seen("a3"));

        deliver("pin errado", "nfe-cancelada.xml");
        // A wrong PIN makes the keystore load fail and is logged with the same message as a wrong
        // A1 password.
        log = run("config-local-a3.xml", "S", "param_11=0000");
        assertTrue(log.contains("Senha do Certificado Digital esta incorreta ou Certificado inválido."), log);
        assertFalse(seen("pin errado"));
    }

    @Test
    void sefazQueriesGoThroughTheConfiguredProxy() throws Exception {
        int port;
        // Port 0 asks the system for a free port, which is released again for tinyproxy to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path proxyLog = dir.resolve("tinyproxy.log");
        // tinyproxy must be installed. ConnectPort 443 allows the tunnel to SEFAZ, and LogLevel
        // Connect logs the CONNECT lines checked below.
        Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort 443\n"
                + "LogLevel Connect\nLogFile \"" + proxyLog + "\"\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", dir.resolve("tinyproxy.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("tinyproxy.out").toFile()).start();
        try {
            waitForPort(port);
            new PrintLog().IniciaLOG(dir.resolve("run/log").toString());
            ConsultaStatusServCTe statusCTe = new ConsultaStatusServCTe();
            statusCTe.setDadosProxy("S", "127.0.0.1", String.valueOf(port), "", "");
            statusCTe.setChaveNFE(CTE_OK);
            statusCTe.setSenhaCertificado("123456");
            statusCTe.setCaminhoCertificado(dir.resolve("run/certs/cliente.pfx").toString());
            statusCTe.setPastaConfig(dir.resolve("run/conf").toString());
            try {
                assertTrue(ConsultaStatusServCTe.ConsultaSituacao(null).contains("<cStat>107</cStat>"));
                assertTrue(Files.readString(proxyLog).contains("CONNECT 127.0.0.1:443"), Files.readString(proxyLog));
            } finally {
                statusCTe.setDadosProxy("N", null, null, null, null);
                // Cleared as well so that later in-process queries in this JVM connect directly.
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
                new PrintLog().FinalizaLOG("");
            }
            // Emptied so that the next CONNECT check can only pass on the full program run.
            Files.writeString(proxyLog, "");

            deliver("proxy", "nfe-autorizada.xml");
            // param_15 to param_17 turn the proxy on and give its host and port.
            String log = run("config-local.xml", "S", "param_15=S", "param_16=127.0.0.1", "param_17=" + port);
            assertTrue(exists("save/NFE_nfe-autorizada.xml"), log);
            assertTrue(Files.readString(proxyLog).contains("CONNECT 127.0.0.1:443"), Files.readString(proxyLog));
        } finally {
            proxy.destroy();
        }
    }

    @Test
    void refusedLoginIsLoggedInTheFolderOfTheChosenSystem() throws Exception {
        deliver("nfe", "nfe-autorizada.xml");
        // param_8 breaks the mail login, and param_20 moves the log to run/logN, the folder run
        // reads when the system is not S.
        String log = run("config-local.xml", "N", "param_8=errada", "param_20=run/logN");
        assertTrue(log.contains("Erro ao conectar com servidor de E-Mail"), log);
        assertTrue(log.contains("Fim Processamento"), log);
        assertFalse(exists("log/xmlloader.log"));
        assertFalse(seen("nfe"));

        log = run("config-local.xml", null, "param_8=errada", "param_20=run/logN");
        // Both runs append to the same log, so the refusal line appears twice.
        assertEquals(2, log.split("Erro ao conectar com servidor de E-Mail").length - 1, log);
    }

    @Test
    void sefazQueriesAnswerTheResponseXmlOrError() throws Exception {
        String pfx = dir.resolve("run/certs/cliente.pfx").toString();
        String conf = dir.resolve("run/conf").toString();
        // Started in this JVM so that failures of the direct calls are logged to
        // run/log/xmlloader.log, which is read after FinalizaLOG.
        new PrintLog().IniciaLOG(dir.resolve("run/log").toString());

        ConsultaStatusServNFe statusNFe = new ConsultaStatusServNFe();
        statusNFe.setChaveNFE(NFE_OK);
        statusNFe.setSenhaCertificado("123456");
        statusNFe.setCaminhoCertificado(pfx);
        statusNFe.setPastaConfig(conf);
        // (?s) lets .* cross line breaks. Each check needs the response element and its cStat, and
        // for the NF-e situation also a protocol.
        assertTrue(ConsultaStatusServNFe.ConsultaSituacao(null).matches("(?s)<retConsStatServ .*<cStat>107</cStat>.*"));

        NFeConsultaSitNF sitNFe = new NFeConsultaSitNF();
        sitNFe.setChaveNFE(NFE_OK);
        sitNFe.setSenhaCertificado("123456");
        sitNFe.setCaminhoCertificado(pfx);
        sitNFe.setPastaConfig(conf);
        assertTrue(NFeConsultaSitNF.ConsultaSituacao(null).matches("(?s)<retConsSitNFe .*<cStat>100</cStat>.*<nProt>.*"));

        ConsultaStatusServCTe statusCTe = new ConsultaStatusServCTe();
        statusCTe.setChaveNFE(CTE_OK);
        statusCTe.setSenhaCertificado("123456");
        statusCTe.setCaminhoCertificado(pfx);
        statusCTe.setPastaConfig(conf);
        assertTrue(ConsultaStatusServCTe.ConsultaSituacao(null).matches("(?s)<retConsStatServCte .*<cStat>107</cStat>.*"));

        CTeConsultaStatusServicoA1 sitCTe = new CTeConsultaStatusServicoA1();
        sitCTe.setChaveNFE(CTE_OK);
        sitCTe.setSenhaCertificado("123456");
        sitCTe.setCaminhoCertificado(pfx);
        sitCTe.setPastaConfig(conf);
        assertTrue(CTeConsultaStatusServicoA1.ConsultaSituacaoCTe(null).matches("(?s)<retConsSitCTe .*<cStat>100</cStat>.*"));

        sitNFe.setSenhaCertificado("errada");
        assertEquals("Error", NFeConsultaSitNF.ConsultaSituacao(null));
        // /proc/self/fd lists this process's open descriptors (Linux only); none may point at the
        // .pfx after the failed password.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(new File(pfx).getCanonicalPath()), "certificate file left open");
        }
        new PrintLog().FinalizaLOG("");
        assertTrue(Files.readString(dir.resolve("run/log/xmlloader.log")).contains("Senha do Certificado Digital esta incorreta"));
    }
}
