package xmlloader;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Consulta a situação da NF-e com o certificado A3 (token PKCS#11). O token é descrito pelo
 * arquivo pkcs11.cfg da pasta de configuração (formato do provedor SunPKCS11: name, library,
 * slotListIndex) e a senha é o PIN do token. Como NFeConsultaSitNF, todos os campos são estáticos.
 */
public class NfeConsultaSitNFA3 {
   private static String senhaDoCertificadoDoCliente;
   private static String chaveDaNFe;
   private static String cCodUF;
   private static String cPastaConfig;
   private static String SerieDaNFe;
   private static int intSerieNFe;
   /** O provedor do token é criado uma vez por JVM: a chave só assina no provedor que a carregou. */
   private static Provider provider;
   static PrintLog Log = new PrintLog();

   public void setSenhaCertificado(String DefSenha) {
      senhaDoCertificadoDoCliente = DefSenha;
   }

   public void setChaveNFE(String DefChave) {
      chaveDaNFe = DefChave;
      cCodUF = DefChave.substring(0,2);
   }

   public void setSerieNFE(String DefSerie) {
      SerieDaNFe = DefSerie;
      intSerieNFe = Integer.parseInt(SerieDaNFe);
   }

   public void setPastaConfig(String DefPastaConfig) {
      cPastaConfig = DefPastaConfig;
   }

   /**
    * Returns the response element as XML text, or "Error" on any failure, with the cause only in
    * the log. The setters must be called first.
    */
   public static String ConsultaSituacao(String[] args) throws IOException, Exception {
      try {
         URL url = new URL(NFeConsultaSitNF.urlConsulta(cCodUF, 0));

         String cCacertsPath =  cPastaConfig+"/NFeCacertsAll";
         String cTokenConfig =  cPastaConfig+"/pkcs11.cfg";

         Log.GeraLog("Arquivo Certs: "+cCacertsPath);

         Log.GeraLog("Token Utilizado: "+cTokenConfig);

         if (provider == null) {
            provider = Security.getProvider("SunPKCS11").configure(cTokenConfig);
            Security.addProvider(provider);
         }

         KeyStore ks = KeyStore.getInstance("PKCS11", provider);
         try
         {
            // A wrong PIN surfaces as IOException from load.
            ks.load(null, senhaDoCertificadoDoCliente.toCharArray());
         }
         catch (IOException e) {
            Log.GeraLog( "Senha do Certificado Digital esta incorreta ou Certificado inválido." );
            return "Error";
         }

         /* Le o certificado A3 do token: o primeiro alias com chave privada */
         String alias = "";
         Enumeration<String> aliasesEnum = ks.aliases();
         while ( aliasesEnum.hasMoreElements() )
         {
            alias = aliasesEnum.nextElement();
            if ( ks.isKeyEntry(alias) )
            {
               break;
            }
         }

         X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
         PrivateKey privateKey = (PrivateKey) ks.getKey( alias, null );

         /* Verifica se certificado não expirou  */
         try {
            certificate.checkValidity();
         }
         catch (CertificateExpiredException e) {
            Log.GeraLog(" Certificado Expirado!" );
            return "Error";
         }

         return NFeConsultaSitNF.consultaProtocolo(url, cCacertsPath, chaveDaNFe, certificate, privateKey);

      } catch (Exception e) {
        Log.GeraLog(e.toString());
        return "Error";
      }
   }
}
