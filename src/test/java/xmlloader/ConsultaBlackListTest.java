/*
 * Tests ConsultaBlackList in three cases: the list cannot be reached, the certificate password is
 * wrong, and a list file is parsed. The one-time setup makes a PKCS12 client certificate with
 * keytool. It also sets the log, folder, certificate and client id once. Each test then sets only
 * the password on a fresh instance and calls the static methods, so those values must outlive the
 * instance that set them.
 */
package xmlloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The list's host never resolves here (stubs/hosts leaves it out), so every call takes the unreachable branch. */
class ConsultaBlackListTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void clientCertificate() throws Exception {
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "cliente", "-keyalg", "RSA", "-dname", "CN=EMPRESA TESTE",
                "-storetype", "PKCS12", "-keystore", dir.resolve("cliente.pfx").toString(), "-storepass", "123456").start();
        // keytool must be on the PATH; a nonzero exit stops the whole class.
        assertEquals(0, p.waitFor());
        new PrintLog().IniciaLOG(dir.toString());
        ConsultaBlackList lista = new ConsultaBlackList();
        lista.setaDiretorio(dir.toString());
        lista.setCaminhoCertificado(dir.resolve("cliente.pfx").toString());
        lista.setaIdCliente("12345678000195");
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void unreachableListWithAnExpiredLicenceRewritesItExpiredSinceYesterday() throws Exception {
        Path lic = dir.resolve("Loader.lic");
        // param_2 holds a Base64 date in dd-MM-yyyy form that is already past, so the licence
        // starts out expired.
        Files.writeString(lic, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><license><param_1>" + b64("x")
                + "</param_1><param_2>" + b64("01-01-2020") + "</param_2></license>");
        new ConsultaBlackList().setSenhaCertificado("123456");

        assertEquals("ERRO_CON", ConsultaBlackList.ConsultaLista(null));

        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        // After ERRO_CON, param_1 holds a fixed code and param_2 yesterday's date, both in Base64,
        // so the licence stays expired.
        assertEquals(b64("XKZ1908ZYO08KYZ09231W"), ConsultaBlackList.readXmlLicense(lic.toFile(), 1));
        assertEquals(b64(new SimpleDateFormat("dd-MM-yyyy").format(ontem.getTime())), ConsultaBlackList.readXmlLicense(lic.toFile(), 2));
    }

    @Test
    void wrongCertificatePasswordAnswersError() throws Exception {
        new ConsultaBlackList().setSenhaCertificado("errada");
        assertEquals("Error", ConsultaBlackList.ConsultaLista(null));
    }

    @Test
    void listedCnpjRootAnswersNok() throws Exception {
        File listed = dir.resolve("listed.xml").toFile();
        // Only the root is compared: 12345678000999 shares its first eight digits with the client
        // id 12345678000195, and that is enough for NOK.
        Files.writeString(listed.toPath(), "<blacklist>\n <cliente><cnpj>11111111000111</cnpj></cliente>\n"
                + " <cliente><cnpj>12345678000999</cnpj></cliente>\n</blacklist>");
        File other = dir.resolve("other.xml").toFile();
        Files.writeString(other.toPath(), "<blacklist><cliente><cnpj>11111111000111</cnpj></cliente></blacklist>");

        assertEquals("NOK", ConsultaBlackList.readXmlParam(listed));
        assertEquals("OK", ConsultaBlackList.readXmlParam(other));
    }
}
