/*
 * Checks whether the client's base id appears in a downloaded blacklist and records the outcome in
 * a local Loader.lic file whose two params are Base64-encoded. ConsultaLista loads the client
 * certificate and registers it for HTTPS. It then downloads the list to a temporary file and has
 * readXmlParam compare each entry with the id from setaIdCliente, after which it rewrites
 * Loader.lic. When the download fails with an IOException, it reads param_2 of the existing
 * license through readXmlLicense and getTagValue. From that date it decides whether to rewrite the
 * file, and it returns "ERRO_CON". The setters fill static fields that all instances share, and
 * these fields must be set before the call.
 */
package xmlloader;

import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConsultaBlackList {
    static PrintLog Log = new PrintLog();

    private static String ClienteBlacklist = null;
    private static String pIDFederCliente = null;
    private static String pArqBlacklist = null;
    private static String pDiretorioConf = null;
    private static final int SSL_PORT = 443;
    private static String senhaDoCertificadoDoCliente = null;
    private static String caminhoDoCertificadoDoCliente = null;
    /**
     * The "N" default keeps the UsaProxy.equals calls from failing when setDadosProxy is never
     * called. Passing null through setDadosProxy would make those calls throw
     * NullPointerException.
     */
    private static String UsaProxy = "N";
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;
    private static String cPastaLog = null;
    private static String cIdFederLog = null;

    private static File pArqLic = null;
    /**
     * Holds the raw Base64 param_2 text read from Loader.lic in the failure path.
     */
    private static String DataValid = null;

    public void setDadosProxy(String UsaProxy1, String ServerProxy1, String PortaProxy1, String UserProxy1, String SenhaProxy1) {
        UsaProxy = UsaProxy1;
        ServerProxy = ServerProxy1;
        PortaProxy = PortaProxy1;
        UserProxy = UserProxy1;
        SenhaProxy = SenhaProxy1;
    }

    public void setaIdCliente(String Chave1) {
        // Only the first eight characters are kept, because readXmlParam compares against the
        // first eight characters of each entry. An argument shorter than eight characters throws
        // StringIndexOutOfBoundsException.
        pIDFederCliente = Chave1.substring(0, 8);
    }

    public void setaDiretorio(String Chave1) {
        // This folder holds the trust file, the temporary javaarq.xml download and Loader.lic.
        pDiretorioConf = Chave1;
    }

    public void setSenhaCertificado(String Chave1) {
        senhaDoCertificadoDoCliente = Chave1;
    }

    public void setCaminhoCertificado(String Chave1) {
        caminhoDoCertificadoDoCliente = Chave1;
    }

    public void setPastaLog(String Chave1) {
        cPastaLog = Chave1;
    }

    public void setIdFederLog(String Chave1) {
        cIdFederLog = Chave1;
    }

    /**
     * Returns "OK" or "NOK" from a successful download, "Error" for a certificate problem,
     * "ERR_CON" for a malformed URL and "ERRO_CON" for any other I/O failure. Date parsing and a
     * certificate that is not yet valid throw to the caller.
     */
    public static String ConsultaLista(String[] args) throws ParserConfigurationException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException, Exception {

        // The same dd-MM-yyyy pattern writes and parses every license date, so stored dates
        // round-trip through this formatter.
        SimpleDateFormat hoje = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();
        String currentDate = hoje.format(cal.getTime());

        // Acrescenta 15 dias na data atual
        cal.add(Calendar.DAY_OF_MONTH, 15);
        // newDate is 15 days ahead, and Calendar rolls across months. Today on day 20 of a 30-day
        // month gives day 5 of the next month.
        String newDate = hoje.format(cal.getTime());

        Calendar calToday = Calendar.getInstance();
        String dataExpirada = hoje.format(calToday.getTime());

        calToday.add(Calendar.DAY_OF_MONTH, (-1));
        // This overwrites the line above, so dataExpirada ends as yesterday's date.
        dataExpirada = hoje.format(calToday.getTime());

        String urlName = "https://blacklist.example/Blacklist/blist.xml";

        if (UsaProxy.equals("S")) {
            String proxy = ServerProxy;
            String port = PortaProxy;
            String username = UserProxy;
            String s = SenhaProxy;
        }

        String pRetorno = null;

        String arquivoCacertsGeradoParaCadaEstado = pDiretorioConf + "/NFeCacertsAll";

        // Cria keyStore a partir do certificado do cliente
        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
        KeyStore ks = KeyStore.getInstance("pkcs12");
        try {
            // Here the load is not wrapped in finally, and a failure returns "Error" before the
            // alias search.
            ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
        } catch (IOException e) {
            PrintLog.GeraLog(" Senha do Certificado Digital esta incorreta ou Certificado inválido.");
            return ("Error");
        }

        // Busca alias dentro do certificado
        String alias = "";
        Enumeration<String> aliasesEnum = ks.aliases();
        // The loop stops at the first alias holding a private key. If none is found, alias is the
        // last alias seen.
        while (aliasesEnum.hasMoreElements()) {
            alias = aliasesEnum.nextElement();
            if (ks.isKeyEntry(alias)) {
                break;
            }

        }

        /* Gera certificado com base no alias e pega as informações */
        X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
        PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

        // Verifica se certificado esta expirado
        try {
            // Only expiry is caught. CertificateNotYetValidException is a CertificateException, so
            // it leaves the method, which declares that exception.
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            PrintLog.GeraLog(" Certificado Expirado!");
            return ("Error");
        }

        /* Cria socket factory */
        SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);

        socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);

        /* Registra o protocolo HTTPS */
        Protocol protocol = new Protocol("https", socketFactoryDinamico,
                ConsultaBlackList.SSL_PORT);
        // This registration is global for commons-httpclient, and so is the default Authenticator
        // set below.
        Protocol.registerProtocol("https", protocol);

        if (UsaProxy.equals("S")) {
            Authenticator.setDefault(new ProxyAuthenticator(UserProxy, SenhaProxy));
        }

        File file = new File(pDiretorioConf + "/javaarq.xml");

        URL url = new URL(urlName);
        // getProperties returns the live system properties, so these settings, or the clearing in
        // the else branch, affect the whole JVM.
        Properties properties = System.getProperties();
        if (UsaProxy.equals("S")) {
            properties.setProperty("http.proxyHost", ServerProxy);
            properties.setProperty("http.proxyPort", PortaProxy);
            properties.setProperty("https.proxyUser", UserProxy);
            properties.setProperty("https.proxyPassword", SenhaProxy);
        } else {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyUser");
            System.clearProperty("https.proxyPassword");
        }

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = null;

            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            while ((line = in.readLine()) != null) {
                // XML declaration lines are dropped. A line containing "unauthorized" is logged
                // and skipped, and every other line is copied to the temporary file.
                if (line.contains("<?xml version")) {
                    continue;
                }
                if (line.contains("unauthorized")) {
                    PrintLog.GeraLog("Acesso não autorizado");
                    continue;
                }

                out.write(line);
                out.newLine();
            }
            in.close();
            urlConnection.disconnect();
            out.flush();
            out.close();

            // readXmlParam is called after out is closed, so the parser sees the complete file.
            ClienteBlacklist = readXmlParam(file);

            // The temporary download is removed once parsed, whatever the result.
            if (file.exists() && file.isFile()) {
                try {
                    file.delete();
                } catch (SecurityException e) {
                    PrintLog.GeraLog(e.toString());
                }
            }
            pArqBlacklist = pDiretorioConf + "/Loader.lic";

            StringBuilder xml = new StringBuilder();
            // param_1 gets one of two fixed codes chosen by the blacklist result, and param_2 gets
            // a fixed date literal. Both values are Base64-encoded.
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<license>").append("<param_1>");

            if (ClienteBlacklist == "OK") {
                pRetorno = "XKZ1908ZYO18KYZ09231W";
            } else {
                pRetorno = "XKZ1908ZYO08KYZ09231W";
            }

            xml.append(Base64Coder.encodeString(pRetorno)).append("</param_1>").append("<param_2>");

            xml.append(Base64Coder.encodeString("31-12-9999")).append("</param_2>").append("</license>");

            File ArqLic = new File(pArqBlacklist);
            if (ArqLic.exists() && ArqLic.isFile()) {
                try {
                    ArqLic.delete();
                } catch (SecurityException e) {
                    PrintLog.GeraLog("Erro ao Excluir Arquivo LIC. " + e.toString());
                }
            }

            FileWriter writer = new FileWriter(new File(pArqBlacklist));
            PrintWriter saida = new PrintWriter(writer);

            saida.print(xml);

            saida.close();
            writer.close();

            return ClienteBlacklist;
        } catch (MalformedURLException e) {
            PrintLog.GeraLog("Erro ao criar URL. Formato inválido.");
            return ("ERR_CON");
        } catch (IOException ioException) {
            PrintLog.GeraLog("Erro ao acessar URL - https://blacklist.example. Isso não impede o processamento das mensagens" + ioException.toString());
            pArqBlacklist = pDiretorioConf + "/Loader.lic";
            pArqLic = new File(pArqBlacklist);
            // readXmlLicense returns null when Loader.lic is missing or unreadable.
            // DataValid.toString() then throws NullPointerException, which leaves the method.
            DataValid = readXmlLicense(pArqLic, 2);
            String DataValidDecode = Base64Coder.decodeString(DataValid.toString());
            // A decoded value that does not match dd-MM-yyyy throws ParseException out of the
            // method.
            Date dataArquivo = hoje.parse(DataValidDecode);
            Date dataAtual = hoje.parse(currentDate);
            Date dataLicenciada = hoje.parse("31-12-9999");
            // A stored date of today or later, other than the fixed literal, returns at once and
            // leaves the file unchanged. For example, a stored date three days ahead returns
            // "ERRO_CON" here.
            if ((dataArquivo.after(dataAtual) || dataArquivo.equals(dataAtual)) && !dataArquivo.equals(dataLicenciada)) {
                return ("ERRO_CON");
            }

            pArqBlacklist = pDiretorioConf + "/Loader.lic";

            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<license>").append("<param_1>");

            if (ClienteBlacklist == "OK") {
                pRetorno = "XKZ1908ZYO18KYZ09231W";
            } else {
                pRetorno = "XKZ1908ZYO08KYZ09231W";
            }

            // Reaching this point, the stored date is either in the past or the fixed literal. A
            // past date gets the non-"OK" code with yesterday's date, so each later failure still
            // finds a past date. The literal gets the "OK" code with a date 15 days ahead, and
            // that new date then passes the check above on failures within those 15 days.
            if (dataArquivo.before(dataAtual)) {
                pRetorno = "XKZ1908ZYO08KYZ09231W";
                xml.append(Base64Coder.encodeString(pRetorno)).append("</param_1>").append("<param_2>").append(Base64Coder.encodeString(dataExpirada));
            } else {
                pRetorno = "XKZ1908ZYO18KYZ09231W";
                xml.append(Base64Coder.encodeString(pRetorno)).append("</param_1>").append("<param_2>").append(Base64Coder.encodeString(newDate));
            }

            xml.append("</param_2>");

            xml.append("</license>");

            File ArqLic = new File(pArqBlacklist);
            if (ArqLic.exists() && ArqLic.isFile()) {
                try {
                    ArqLic.delete();
                } catch (SecurityException e) {
                    PrintLog.GeraLog("Erro ao Excluir Arquivo LIC. " + e.toString());
                }
            }

            FileWriter writer = new FileWriter(new File(pArqBlacklist));
            PrintWriter saida = new PrintWriter(writer);

            saida.print(xml);
            saida.close();
            writer.close();

            // This failure path returns "ERRO_CON", which differs from the "ERR_CON" returned for
            // a malformed URL.
            return ("ERRO_CON");
        }
    }

    /**
     * Starts at "OK" and switches to "NOK" when an entry's first eight characters equal the stored
     * client id. An exception returns the value reached so far, so a parse error or an entry
     * shorter than eight characters before any match yields "OK".
     */
    public static String readXmlParam(File cArquivo) throws IOException {
        String pReturn = "OK";
        String pValueCNPJ = null;
        String pCNPJBase = null;
        try {
            if (cArquivo.getName() != "null") {
                File fXmlFile = cArquivo;
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Bloqueia DOCTYPE para evitar entidades externas
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();

                // Walks two levels below the document's first child: each element child, then each
                // of its children that has child nodes.
                Node n = doc.getFirstChild();

                NodeList nl = n.getChildNodes();
                for (int temp = 0; temp < nl.getLength(); temp++) {
                    Node an = nl.item(temp);
                    if (an.getNodeType() == Node.ELEMENT_NODE) {
                        NodeList childNodes = an.getChildNodes();
                        for (int j = 0; j < childNodes.getLength(); j++) {
                            Node child = childNodes.item(j);
                            if (child.hasChildNodes()) {
                                // The value comes from the first child node. If that child is an
                                // element, its value is null, and the substring call throws into
                                // the catch.
                                pValueCNPJ = child.getFirstChild().getNodeValue();
                                pCNPJBase = pValueCNPJ.substring(0, 8);
                                if (pCNPJBase.equals(pIDFederCliente)) {
                                    pReturn = "NOK";
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return pReturn;
        }
        return pReturn;
    }

    /**
     * An iTipo of 1 returns param_1 and 2 returns param_2, both from the first license element.
     * Any other value, no license element or any exception gives null.
     */
    public static String readXmlLicense(File cArquivo, int iTipo) throws IOException, Exception {
        try {
            if (cArquivo.getName() != "null") {
                File fXmlFile = cArquivo;
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Bloqueia DOCTYPE para evitar entidades externas
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(fXmlFile);
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getElementsByTagName("license");
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        switch (iTipo) {
                            case 1:
                                return getTagValue("param_1", eElement);
                            case 2:
                                return getTagValue("param_2", eElement);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getTagValue(String sTag, Element eElement) throws IOException, Exception {
        String cRetorno = null;
        try {
            // A missing tag makes item(0) null, and an empty tag has no first child. The
            // NullPointerException in both cases is caught, and null is returned.
            NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
            Node nValue = nlList.item(0);
            cRetorno = nValue.getNodeValue();
        } catch (Exception e) {
            return cRetorno;
        }
        return cRetorno;
    }

}
