/*
 * Queries the status of one CT-e on a state web service, using the client's PKCS#12 certificate
 * for the TLS connection. The setters fill static fields that every instance shares.
 * ConsultaSituacaoCTe reads those fields, so setChaveNFE, the certificate setters and
 * setPastaConfig must run first. The query picks an endpoint from the key's state code, loads the
 * keystore and registers a certificate-backed HTTPS protocol for the whole JVM. It then wraps a
 * consSitCTe XML in the generated stub's body and header and calls the service. It returns the
 * response element's text, or "Error" after logging the cause.
 */
package xmlloader;

import br.inf.portalfiscal.www.cte.wsdl.cteconsulta.CteConsultaStub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class CTeConsultaStatusServicoA1 {
    private static final int SSL_PORT = 443;

    /**
     * These fields are static, so a value set through any instance is seen by all of them, and a
     * query uses whatever was set last.
     */
    private static String senhaDoCertificadoDoCliente;
    private static String chaveDaCTe;
    private static String StatusCte;
    private static String caminhoDoCertificadoDoCliente;
    private static String cCodUF;
    private static String cPastaConfig;
    static PrintLog Log = new PrintLog();
    private static String UsaProxy = null;
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;
    private static String cPastaLog = null;
    private static String cIdFederLog = null;

    /**
     * ConsultaSituacaoCTe turns the proxy on only when UsaProxy is exactly "S", and then reads
     * only the host and port.
     */
    public void setDadosProxy(String UsaProxy1,String ServerProxy1,String PortaProxy1,String UserProxy1,String SenhaProxy1){
        UsaProxy = UsaProxy1;
        ServerProxy = ServerProxy1;
        PortaProxy = PortaProxy1;
        UserProxy = UserProxy1;
        SenhaProxy = SenhaProxy1;
    }

    public void setSenhaCertificado(String senha) {
        senhaDoCertificadoDoCliente = senha;
    }

    public void setChaveNFE(String chave) {
        chaveDaCTe = chave;
        // The first two characters of the key become the state code. It selects the endpoint and
        // fills cUF in the header. A key shorter than two characters throws
        // StringIndexOutOfBoundsException here.
        cCodUF = chave.substring(0,2);
    }

    public void setCaminhoCertificado(String caminho) {
        caminhoDoCertificadoDoCliente = caminho;
    }

    public void setSerieCTE(String serie) {

    }

    public void setPastaConfig(String pasta){
        cPastaConfig = pasta;
    }

    public void setPastaLog(String pasta){
        cPastaLog = pasta;
    }

    public void setIdFederLog(String idFeder){
        cIdFederLog = idFeder;
    }

    public static void main(String[] args) {

    }

    /**
     * Any failure is logged and reported as the string "Error" instead of being thrown. This holds
     * for a null state code, a bad password, an expired certificate or a service fault, because
     * the outer catch takes every Exception.
     */
    public static String ConsultaSituacaoCTe(String[] args) throws IOException, Exception {

        try{
            // Seleciona a url de conexão de acordo com o estado
            String codigoDoEstado = cCodUF;
            String urlAdders = null;
            // These ifs are independent, so the last matching test wins. A code that matches none
            // leaves urlAdders null, and new URL then throws into the outer catch, which returns
            // "Error".
            if (codigoDoEstado.equals("31"))
                urlAdders = "https://cte.fazenda.mg.gov.br/cte/services/CteConsulta";
            if (codigoDoEstado.equals("35"))
                urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteConsulta.asmx";
            if (codigoDoEstado.equals("43"))
                urlAdders = "https://cte.svrs.rs.gov.br/ws/cteconsulta/CteConsulta.asmx";
            if (codigoDoEstado.equals("50"))
                urlAdders = "https://producao.cte.ms.gov.br/ws/CteConsulta";
            if (codigoDoEstado.equals("51"))
                urlAdders = "https://cte.sefaz.mt.gov.br/ctews/services/CteConsulta";
            if (codigoDoEstado.equals("41"))
                urlAdders = "https://cte.fazenda.pr.gov.br/cte/CteConsulta?wsdl";
            if (codigoDoEstado.equals("26") || codigoDoEstado.equals("14") || codigoDoEstado.equals("16"))
                urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteConsulta.asmx";
            // SE ESTADO AINDA NAO IMPLEMENTADO USA SVRS
            if (codigoDoEstado.equals("27") || codigoDoEstado.equals("13") || codigoDoEstado.equals("29")
                    || codigoDoEstado.equals("23") || codigoDoEstado.equals("32") || codigoDoEstado.equals("52")
                    || codigoDoEstado.equals("21") || codigoDoEstado.equals("25") || codigoDoEstado.equals("22")
                    || codigoDoEstado.equals("33") || codigoDoEstado.equals("24") || codigoDoEstado.equals("11")
                    || codigoDoEstado.equals("42") || codigoDoEstado.equals("28") || codigoDoEstado.equals("17")
                    || codigoDoEstado.equals("12") || codigoDoEstado.equals("53") || codigoDoEstado.equals("15"))
                urlAdders = "https://cte.svrs.rs.gov.br/ws/cteconsulta/CteConsulta.asmx";

            URL url = new URL(urlAdders);

            // These are JVM-wide system properties, and they stay set after this call returns.
            if ("S".equals(UsaProxy)) {
                System.setProperty("https.proxyHost", ServerProxy);
                System.setProperty("https.proxyPort", PortaProxy);
            }

            String cCacertsPath = cPastaConfig + "/NFeCacertsAll";

            // Cria keyStore para ser usado pelo Stub
            InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
            KeyStore ks = KeyStore.getInstance("pkcs12");
            try {
                // A wrong password or unreadable file shows up as an IOException, which returns
                // "Error". The finally block closes the stream on both paths.
                ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
            } catch (IOException e) {
                PrintLog.GeraLog("Senha do Certificado Digital esta incorreta ou Certificado inválido.");
                return "Error";
            } finally {
                entrada.close();
            }

            // Busca alias dentro do certificado
            String alias = "";
            // The loop stops at the first alias that holds a private key. If there is none, alias
            // ends as the last alias seen, or "" for an empty store.
            Enumeration<String> aliasesEnum = ks.aliases();
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }

            }
            /*
             * Gera certificado com base no alias e pega as informações
             */
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            // The key is recovered with the same password as the store itself.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            /*
             * Cria socket factory
             */
            SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);

            // Verifica se certificado esta expirado
            try {
                // Only expiry is caught here. A certificate that is not yet valid throws
                // CertificateNotYetValidException into the outer catch, which also returns
                // "Error".
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                PrintLog.GeraLog("Certificado Expirado!");
                return "Error";
            }

            socketFactoryDinamico.setFileCacerts(cCacertsPath);

            /*
             * Registra o protocolo HTTPS
             */
            Protocol protocol = new Protocol("https", socketFactoryDinamico,
                    CTeConsultaStatusServicoA1.SSL_PORT);
            // This replaces the https handler for every commons-httpclient connection in the JVM,
            // so later HTTPS calls also present this client certificate.
            Protocol.registerProtocol("https", protocol);

            StringBuilder xml = new StringBuilder();
            // tpAmb 1 is fixed. The versao value matches setVersaoDados below, and the key is
            // appended as-is between the chCTe tags.
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                    .append("<consSitCTe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">")
                    .append("<tpAmb>1</tpAmb>").append("<xServ>CONSULTAR</xServ>").append("<chCTe>")
                    .append(chaveDaCTe).append("</chCTe>").append("</consSitCTe>");

            OMElement ome = AXIOMUtil.stringToOM(xml.toString());

            try {

                CteConsultaStub.CteDadosMsg dadosMsg = new CteConsultaStub.CteDadosMsg();
                dadosMsg.setExtraElement(ome);

                CteConsultaStub.CteCabecMsg cteCabecMsg = new CteConsultaStub.CteCabecMsg();
                cteCabecMsg.setCUF(codigoDoEstado);
                cteCabecMsg.setVersaoDados("3.00");

                CteConsultaStub.CteCabecMsgE cteCabecMsgE = new CteConsultaStub.CteCabecMsgE();
                cteCabecMsgE.setCteCabecMsg(cteCabecMsg);

                // Chama o WS
                CteConsultaStub stub = new CteConsultaStub(url.toString());

                CteConsultaStub.CteConsultaCTResult result = stub.cteConsultaCT(dadosMsg, cteCabecMsgE);
                // The response is kept in the static StatusCte and returned at the end of the
                // method.
                StatusCte = result.getExtraElement().toString();
            } catch (Exception e) {
                PrintLog.GeraLog(e.toString());
                return "Error";
            }
        } catch (Exception e) {
            PrintLog.GeraLog(e.toString());
            return "Error";
        }
        return StatusCte;
    }

}
