/*
 * Queries the tax authority's NF-e status web service for one access key and returns the response
 * XML as text, or the string "Error". Callers first fill the shared static fields through the
 * instance setters (key, certificate path and password, emission type, config folder, optional
 * proxy), then call the static ConsultaSituacao. That method picks the endpoint with urlConsulta,
 * loads the PKCS#12 certificate and its private key, and checks their validity. It then hands them
 * to consultaProtocolo, which registers an HTTPS socket factory and sends the consSitNFe request
 * through the generated stub. Every field is static, so all instances share one configuration and
 * a later setter call overwrites an earlier one.
 */
package xmlloader;

import br.com.swconsultoria.nfe.wsdl.NFeConsultaProtocolo.NFeConsultaProtocolo4Stub;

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

public class NFeConsultaSitNF {
   private static final int SSL_PORT = 443;
   private static String senhaDoCertificadoDoCliente;
   private static String chaveDaNFe;
   private static String StatusNfe;
   private static String caminhoDoCertificadoDoCliente;
   private static String cCodUF;
   private static String cPastaConfig;
   private static String SerieDaNFe;
   private static int intSerieNFe;
   private static int TpEmisNF;
   /**
    * Shared logger whose GeraLog writes to the file opened by PrintLog.IniciaLOG, so that must run
    * before any call here logs.
    */
   static PrintLog Log = new PrintLog();

   static private String UsaProxy=null;
   static private String ServerProxy=null;
   static private String PortaProxy=null;
   static private String UserProxy=null;
   static private String SenhaProxy=null;
   static private String cPastaLog=null;
   static private String cIdFederLog=null;

   /**
    * Only a DefUsaProxy of exactly "S" makes ConsultaSituacao apply the stored host and port.
    */
   public void setDadosProxy(String DefUsaProxy,String DefServerProxy,String DefPortaProxy,String DefUserProxy,String DefSenhaProxy) {
      UsaProxy    = DefUsaProxy;
      ServerProxy = DefServerProxy;
      PortaProxy  = DefPortaProxy;
      UserProxy   = DefUserProxy;
      SenhaProxy  = DefSenhaProxy;
   }

   public void setSenhaCertificado(String DefSenha) {
      senhaDoCertificadoDoCliente = DefSenha;
   }

   public void setChaveNFE(String DefChave) {
      chaveDaNFe = DefChave;
      // The first two characters of the key select the endpoint in urlConsulta; a key starting
      // "35..." gives cCodUF "35", and a key shorter than two characters throws
      // StringIndexOutOfBoundsException here.
      cCodUF = DefChave.substring(0,2);
   }

   public void setCaminhoCertificado(String DefCaminho) {
      caminhoDoCertificadoDoCliente = DefCaminho;
   }

   public void setSerieNFE(String DefSerie) {
      SerieDaNFe = DefSerie;
      // A non-numeric series throws NumberFormatException: "1" gives 1, "A1" fails.
      intSerieNFe = Integer.parseInt(SerieDaNFe);
   }

   public void setTpEmissao(Integer DefTpEmis) {
      // The argument is unboxed, so null throws NullPointerException; values 6 and 7 switch
      // urlConsulta to the contingency endpoints.
      TpEmisNF = DefTpEmis;
   }

   public void setPastaConfig(String DefPastaConfig) {
      cPastaConfig = DefPastaConfig;
   }

   public void setPastaLog(String DefPastaLogNew) {
      cPastaLog = DefPastaLogNew;
   }

   public void setIdFederLog(String DefIdFederLogNew) {
      cIdFederLog = DefIdFederLogNew;
   }


   public static void main(String[] args) { /* Main Teste  */
   }

   /**
    * Every failure inside, including a bad keystore, an expired certificate or a network error, is
    * logged and turned into the string "Error", so callers must compare the result against it
    * instead of catching exceptions.
    */
   public static String ConsultaSituacao(String[] args) throws IOException, Exception {
      try {
         String urlAdders = urlConsulta(cCodUF, TpEmisNF);

         // If urlConsulta returned null for an unlisted state code, this throws and the outer
         // catch returns "Error".
         URL url = new URL(urlAdders);

         // The proxy is set as JVM-wide system properties, so it stays in effect for later HTTPS
         // connections in the same process even when a later call has UsaProxy off.
         if ("S".equals(UsaProxy)) {
            System.setProperty("https.proxyHost", ServerProxy);
            System.setProperty("https.proxyPort", PortaProxy);
         }

         /*------------------------Conexao------------------------------------  */
         /* Conexao da aplicacao com o arquivo de certificados devidamente
          * configurado para acesso via SSL.
         */
         String cCacertsPath =  cPastaConfig+"/NFeCacertsAll";

         // The trust store is expected as NFeCacertsAll inside the config folder; here its path is
         // only logged and passed on to the socket factory.
         Log.GeraLog("Arquivo Certs: "+cCacertsPath);

         Log.GeraLog("Certificado Utilizado: "+caminhoDoCertificadoDoCliente);

         InputStream entrada = new FileInputStream( caminhoDoCertificadoDoCliente );


         KeyStore ks = KeyStore.getInstance("pkcs12");
         try
         {
            // A wrong password surfaces from KeyStore.load as an IOException, ending the query
            // with "Error"; the finally block closes the stream on both paths.
            ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
         }
         catch (IOException e) {
            Log.GeraLog( "Senha do Certificado Digital esta incorreta ou Certificado inválido." );
            return "Error";
         }
         finally {
            entrada.close();
         }

         /* Enumeration e utilizado para ler do KeyStore. Esse componente vai ler o certificado A1  */
         String alias = "";
         // The first alias holding a private key is used; if none does, alias stays the last one
         // listed (or empty for an empty store), getCertificate may then return null, and the
         // resulting NullPointerException at checkValidity falls to the outer catch.
         Enumeration<String> aliasesEnum = ks.aliases();
         while ( aliasesEnum.hasMoreElements() )
         {
            alias = aliasesEnum.nextElement();
            if ( ks.isKeyEntry(alias) )
            {
               break;
            }
         }

         /* Obtém certificado para tráfego via SSL */
         X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
         /* Obtém a Private Key para tráfego via SSL */
         PrivateKey privateKey = (PrivateKey) ks.getKey( alias, senhaDoCertificadoDoCliente.toCharArray() );

         /* Verifica se certificado não expirou  */
         try {
            // checkValidity compares against the current time; only expiry gets its own log line,
            // while a not-yet-valid certificate throws a different exception that the outer catch
            // handles.
            certificate.checkValidity();
         }
         catch (CertificateExpiredException e) {
            Log.GeraLog(" Certificado Expirado!" );
            return "Error";
         }

         return consultaProtocolo(url, cCacertsPath, chaveDaNFe, certificate, privateKey);

      } catch (Exception e) {
        Log.GeraLog(e.toString());
        return "Error";
      }
   }

   /** Endereço do serviço de consulta do estado, ou o de contingência para tpEmis 6 e 7. */
   static String urlConsulta(String codigoDoEstado, int TpEmisNF) {
      String ufSite = null;

      // Types 6 and 7 ignore the state code entirely, so type 7 with code "35" still gets the
      // second contingency address; for other types a null code throws NullPointerException at the
      // first equals.
      if (TpEmisNF == 6 || TpEmisNF == 7) {
         if (TpEmisNF == 6) {
            ufSite = "https://www.svc.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
         } else {
            ufSite = "https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
         }
      } else {
         /* Consulta Padrão para todas as UFs  */
         if (codigoDoEstado.equals("13")) {
            ufSite = "https://nfe.sefaz.am.gov.br/services2/services/NfeConsulta4";
         }
         if (codigoDoEstado.equals("29")) {
            ufSite = "https://nfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
         }
         if (codigoDoEstado.equals("52")) {
            ufSite = "https://nfe.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl";
         }
         if (codigoDoEstado.equals("31")) {
            ufSite = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4";
         }
         if (codigoDoEstado.equals("50")) {
            ufSite = "https://nfe.fazenda.ms.gov.br/ws/NFeConsultaProtocolo4";
         }
         if (codigoDoEstado.equals("51")) {
            ufSite = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl";
         }
         if (codigoDoEstado.equals("26")) {
            ufSite = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4";
         }
         if (codigoDoEstado.equals("41")) {
            ufSite = "https://nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl";
         }
         if (codigoDoEstado.equals("43")) {
            ufSite = "https://nfe.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
         }
         if (codigoDoEstado.equals("35")) {
            ufSite = "https://nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx";
         }
         if (codigoDoEstado.equals("21") || codigoDoEstado.equals("15")) {
            ufSite = "https://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
         }
         if (codigoDoEstado.equals("11") || codigoDoEstado.equals("12") || codigoDoEstado.equals("14") || codigoDoEstado.equals("16") ||
                 codigoDoEstado.equals("17") || codigoDoEstado.equals("22") || codigoDoEstado.equals("23") || codigoDoEstado.equals("24") ||
                 codigoDoEstado.equals("25") || codigoDoEstado.equals("27") || codigoDoEstado.equals("28") || codigoDoEstado.equals("32") ||
                 codigoDoEstado.equals("33") || codigoDoEstado.equals("42") || codigoDoEstado.equals("53")) {
            ufSite = "https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
         }
      }
      // Each code matches at most one of the independent if blocks above, so their order does not
      // matter; a code absent from all of them, such as "99", returns null.
      return ufSite;
   }

   /** Consulta a chave no endereço com o certificado do cliente (A1 ou A3). */
   static String consultaProtocolo(URL url, String cCacertsPath, String chaveDaNFe, X509Certificate certificate, PrivateKey privateKey) throws Exception {
      /* Cria SocketFactory para conexao SSL.  */
      SocketFactoryDinamico socketFactoryDinamico = new
         SocketFactoryDinamico(certificate, privateKey);
      socketFactoryDinamico.setFileCacerts(cCacertsPath);

      /* ------------------------------Fim Conexao------------------------------- */
      /* Cria protocolo para conexao SSL */
      Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
      // registerProtocol replaces the "https" handler of commons-httpclient for the whole JVM, so
      // later HTTPS calls through that library use this socket factory and certificate until
      // another call registers a new one.
      Protocol.registerProtocol("https", protocol);

      /* Monta XML de consulta da situação da NF-e */
      StringBuilder xml = new StringBuilder();
      // The key is appended as is, and tpAmb 1 and versao 4.00 are fixed, so every request uses
      // that environment and layout whatever else is configured.
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
         .append("<consSitNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
         .append("<tpAmb>1</tpAmb>")
         .append("<xServ>CONSULTAR</xServ>")
         .append("<chNFe>")
            .append(chaveDaNFe)
            .append("</chNFe>")
         .append("</consSitNFe>");

      // Converte String em OMElement para ser usado como parâmetro dentro da classe Stub.
      OMElement ome = AXIOMUtil.stringToOM(xml.toString());

      try {
         /* Prepara dados para envio ao servidor SEFAZ */
         NFeConsultaProtocolo4Stub.NfeDadosMsg dadosMsg = new NFeConsultaProtocolo4Stub.NfeDadosMsg();
         dadosMsg.setExtraElement(ome);


         NFeConsultaProtocolo4Stub services = new NFeConsultaProtocolo4Stub(url.toString());
         // The response element is serialized with toString, kept in the static StatusNfe and
         // returned, so the caller receives raw XML rather than a parsed status code.
         NFeConsultaProtocolo4Stub.NfeResultMsg result = services.nfeConsultaNF(dadosMsg);
         StatusNfe = result.getExtraElement().toString();
         return StatusNfe;

      } catch (Exception e) {
         // Only errors from the SOAP call land here; an exception from stringToOM above the try
         // propagates to ConsultaSituacao's catch instead.
         Log.GeraLog(e.toString());
         return "Error";
      }
   }
}
