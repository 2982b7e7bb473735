/*
 * STAND-IN for the SEFAZ web services (NF-e 4.00 and CT-e 3.00), which this machine cannot reach.
 * Not part of the program: a small HTTPS SOAP 1.2 server on 127.0.0.1:443 that requires a client
 * certificate and answers the four services the loader calls (NF-e status, NF-e situation, CT-e
 * status, CT-e situation) from a data file that is read again on every request.
 *
 *   java stubs/SefazStub.java <server keystore .p12, password changeit> <data file>
 *
 * Data file, one entry a line ('#' starts a comment):
 *   <44-digit key> <cStat> <xMotivo ...>    a known document and its situation
 *   paralisado <cUF>                        a state whose services are out of operation (108)
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SefazStub {
    private static Path dataFile;

    public static void main(String[] args) throws Exception {
        dataFile = Path.of(args[1]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        // Any client certificate is accepted, but one must be presented (setNeedClientAuth).
        TrustManager anyClient = new X509TrustManager() {
            // checkClientTrusted does nothing, so any chain passes, whereas the SEFAZ services
            // accept only ICP-Brasil certificates.
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = ssl.getDefaultSSLParameters();
                sslParams.setNeedClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext("/", exchange -> {
            byte[] answer;
            int code = 200;
            try {
                answer = answer(exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                code = 500;
                answer = ("<erro>" + e + "</erro>").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("SEFAZ stand-in on https://127.0.0.1:443, data " + dataFile);
    }

    static String answer(byte[] request) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        String soapNs = doc.getDocumentElement().getNamespaceURI();
        Element body = first(doc.getDocumentElement(), "Body");
        Element dados = firstChild(body);
        Element consulta = firstChild(dados);
        String ns = consulta.getNamespaceURI();
        String tipo = consulta.getLocalName();
        boolean cte = tipo.endsWith("Cte") || tipo.endsWith("CTe");
        String doc1 = cte ? "CT-e" : "NF-e";
        String versao = consulta.getAttribute("versao");
        String agora = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
        String wrapper;
        String ret;

        if (tipo.startsWith("consStatServ")) {
            // NF-e carries cUF in the body, CT-e in the cteCabecMsg header.
            Element uf = first(cte ? doc.getDocumentElement() : consulta, "cUF");
            String cUF = uf == null ? "" : uf.getTextContent().trim();
            // Status here is only 107 or 108, chosen by the paralisado lines. tpAmb and tMed are
            // fixed at 1 whatever the request asked, whereas SEFAZ reports its real environment
            // and average time.
            boolean parado = lines().anyMatch(l -> l.length == 2 && l[0].equals("paralisado") && l[1].equals(cUF));
            wrapper = cte ? "cteStatusServicoCTResult" : "nfeResultMsg";
            ret = "<ret" + tipo.substring(0, 1).toUpperCase() + tipo.substring(1) + " versao=\"" + versao + "\">"
                    + "<tpAmb>1</tpAmb><verAplic>STAND-IN</verAplic>"
                    + (parado ? "<cStat>108</cStat><xMotivo>Servico Paralisado Momentaneamente (curto prazo)</xMotivo>"
                              : "<cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo>")
                    + "<cUF>" + cUF + "</cUF><dhRecbto>" + agora + "</dhRecbto><tMed>1</tMed>"
                    + "</ret" + tipo.substring(0, 1).toUpperCase() + tipo.substring(1) + ">";
        } else if (tipo.startsWith("consSit")) {
            String tagChave = cte ? "chCTe" : "chNFe";
            Element ch = first(consulta, tagChave);
            String chave = ch == null ? "" : ch.getTextContent().trim();
            String cStat;
            String xMotivo;
            String[] linha = lines().filter(l -> l.length >= 2 && l[0].equals(chave)).findFirst().orElse(null);
            // Only the key's length and digits are checked, not its check digit, which SEFAZ
            // validates.
            if (!chave.matches("\\d{44}")) {
                cStat = "236";
                xMotivo = "Rejeicao: Chave de Acesso invalida";
            } else if (linha == null) {
                cStat = "217";
                xMotivo = "Rejeicao: " + doc1 + " nao consta na base de dados da SEFAZ";
            } else {
                cStat = linha[1];
                xMotivo = linha.length > 2 ? linha[2] : "";
            }
            String prot = "";
            // Only data-file entries with cStat 100, 101 or 110 get a protocol. Its number is
            // derived from the key, so one key always gets the same number, whereas SEFAZ assigns
            // its own sequence.
            if (linha != null && (cStat.equals("100") || cStat.equals("101") || cStat.equals("110"))) {
                // Protocol number: type 1, the key's state and year, and the key's last ten digits.
                String nProt = "1" + chave.substring(0, 4) + chave.substring(34);
                String tag = cte ? "protCTe" : "protNFe";
                prot = "<" + tag + " versao=\"" + versao + "\"><infProt><tpAmb>1</tpAmb><verAplic>STAND-IN</verAplic>"
                        + "<" + tagChave + ">" + chave + "</" + tagChave + "><dhRecbto>" + agora + "</dhRecbto>"
                        + "<nProt>" + nProt + "</nProt><cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo>"
                        + "</infProt></" + tag + ">";
            }
            wrapper = cte ? "cteConsultaCTResult" : "nfeResultMsg";
            String nome = cte ? "retConsSitCTe" : "retConsSitNFe";
            ret = "<" + nome + " versao=\"" + versao + "\"><tpAmb>1</tpAmb><verAplic>STAND-IN</verAplic>"
                    + "<cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo>"
                    + "<cUF>" + (chave.length() >= 2 ? chave.substring(0, 2) : "") + "</cUF><dhRecbto>" + agora + "</dhRecbto>"
                    + "<" + tagChave + ">" + chave + "</" + tagChave + ">" + prot + "</" + nome + ">";
        } else {
            throw new IllegalArgumentException("servico desconhecido: " + tipo);
        }
        System.out.println(tipo + " -> " + ret.replaceAll(".*?<cStat>(\\d+)</cStat>.*", "$1"));
        // The answer sits in the default namespace of the request, so the loader finds its tags by name.
        ret = ret.replaceFirst(">", " xmlns=\"" + ns + "\">");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soapNs + "\"><soap:Body>"
                + "<" + wrapper + " xmlns=\"" + dados.getNamespaceURI() + "\">" + ret + "</" + wrapper + ">"
                + "</soap:Body></soap:Envelope>";
    }

    private static java.util.stream.Stream<String[]> lines() throws Exception {
        return Files.readAllLines(dataFile, StandardCharsets.UTF_8).stream()
                .map(l -> l.replaceFirst("#.*", "").trim())
                .filter(l -> !l.isEmpty())
                .map(l -> l.split("\\s+", 3));
    }

    private static Element first(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static Element firstChild(Element parent) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("elemento vazio: " + parent.getLocalName());
    }
}
