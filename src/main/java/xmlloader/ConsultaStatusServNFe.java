/*
 * Queries an NF-e status web service over client-certificate TLS and returns the response XML as a
 * string, or the literal "Error". Callers fill static fields through the instance setters and then
 * call the static ConsultaSituacao. That method chooses an endpoint from the emission type or,
 * failing that, from the two-digit state code, loads the PKCS#12 certificate, registers a
 * client-certificate socket factory for https and sends a fixed status request through a generated
 * SOAP stub. All fields are static, so every instance and call shares the last values set, and
 * exceptions inside ConsultaSituacao are logged through PrintLog instead of thrown.
 */
package xmlloader;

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

public class ConsultaStatusServNFe {

	private static final int SSL_PORT = 443;
	private static String senhaDoCertificadoDoCliente;
	/**
	 * Holds the XML of the last successful response and is returned by ConsultaSituacao.
	 */
	private static String StatusServ;
	private static String caminhoDoCertificadoDoCliente;
	private static String cCodUF;
	private static String cPastaConfig;
	private static String SerieDaNFe;
	private static int intSerieNFe;
	/**
	 * Stays 0 until setTpEmissao is called, and 0 leads to endpoint selection by state code.
	 */
	private static int TpEmisNF;
	static PrintLog Log = new PrintLog();	
	private static String UsaProxy = null;
	private static String ServerProxy = null;
	private static String PortaProxy = null;
	private static String UserProxy = null;
	private static String SenhaProxy = null;
	private static String cPastaLog = null;
	private static String cIdFederLog = null;

	public ConsultaStatusServNFe() {

	}

	/**
	 * Proxy settings are applied only when this flag equals "S" exactly, with matching case.
	 */
	public void setDadosProxy(String UtilizaProxy, String Server, String Porta,	String User, String Senha) {
		
		UsaProxy = UtilizaProxy;
		ServerProxy = Server;
		PortaProxy = Porta;
		UserProxy = User;
		SenhaProxy = Senha;
	}
	
	public void setSenhaCertificado(String senha){
		
		senhaDoCertificadoDoCliente = senha;
	}

	public void setChaveNFE(String chave){

		// The first two characters of the access key become the state code used for the endpoint
		// and the cUF element; a key shorter than two characters throws
		// StringIndexOutOfBoundsException.
		cCodUF = chave.substring(0,2);		
		
	}
	
	public void setCaminhoCertificado(String caminho){
		
		caminhoDoCertificadoDoCliente = caminho;
		
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric text, and that exception
	 * reaches the caller because this setter has no catch; "001" becomes 1.
	 */
	public void setSerieNFE(String serie){
		SerieDaNFe = serie;
		intSerieNFe = Integer.parseInt(SerieDaNFe);
	}

	/**
	 * The Integer is unboxed, so passing null throws NullPointerException here.
	 */
	public void setTpEmissao(Integer tipoEmissao){
		TpEmisNF = tipoEmissao;
	}

	
	public void setPastaLog(String pasta){
		cPastaLog = pasta;
		
	}	
	
	public void setIdFederLog(String idFeder){
		cIdFederLog = idFeder;
		
	}		

	
	public void setPastaConfig(String pasta){
		// ConsultaSituacao appends "/NFeCacertsAll" to this folder and hands the result to the
		// socket factory as its CA file.
		cPastaConfig = pasta;
	}	
	

	public static void main(String[] args) {
	}

	/**
	 * All input comes from the static fields, so the setters must run first; an unset state code
	 * throws NullPointerException at the first equals test, which the outer catch turns into
	 * "Error".
	 */
	public static String ConsultaSituacao(String[] args) throws IOException, Exception {
		try {
			String codigoDoEstado = cCodUF;
			String urlAdders = null;
	
			// Emission type 6 or 7 picks one of two fixed endpoints and ignores the state code;
			// any other value, including the default 0, selects by state code below.
			if(TpEmisNF == 6 || TpEmisNF == 7) {
				if(TpEmisNF == 6) {
					urlAdders = "https://www.svc.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";	
				}else {
					urlAdders = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";	
				}	
				
			}else {
				// Each state code appears in at most one of these independent tests, so at most
				// one URL is set; "15" matches only the two-code test.
				if(codigoDoEstado.equals("13")){
						urlAdders = "https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico4";
				}
				
				if(codigoDoEstado.equals("29")){
						urlAdders = "https://nfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx";
				}
					
				if(codigoDoEstado.equals("52")){
						urlAdders = "https://nfe.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl";
				}
					
				if(codigoDoEstado.equals("31")){
					urlAdders = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4";
				}
					
				if(codigoDoEstado.equals("50")) {
					urlAdders = "https://nfe.fazenda.ms.gov.br/ws/NFeStatusServico4";
				}
				
				if(codigoDoEstado.equals("51")) {
						urlAdders = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl";
				}
				
				
				if(codigoDoEstado.equals("26")) {
						urlAdders = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4";
				}
					
				if(codigoDoEstado.equals("41")) {
					
						urlAdders = "https://nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl";
				}
					
				if(codigoDoEstado.equals("43")) {
						urlAdders = "https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
				}
					
				if(codigoDoEstado.equals("35")) {
						urlAdders = "https://nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx";
					
				}
					
				if(codigoDoEstado.equals("21") || codigoDoEstado.equals("15")) {
						urlAdders = "https://www.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";
				}
					
				if(codigoDoEstado.equals("11") || codigoDoEstado.equals("12") || codigoDoEstado.equals("14") || codigoDoEstado.equals("16")
						 || codigoDoEstado.equals("17") || codigoDoEstado.equals("22") || codigoDoEstado.equals("23") || codigoDoEstado.equals("24")
						 || codigoDoEstado.equals("25") || codigoDoEstado.equals("27") || codigoDoEstado.equals("28") || codigoDoEstado.equals("32")
						 || codigoDoEstado.equals("33")  || codigoDoEstado.equals("42") || codigoDoEstado.equals("53")){ 
						urlAdders = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
				}
					
					
				
			}
			
			
			// A code matched by no branch leaves urlAdders null, so this constructor throws and
			// the outer catch logs it and returns "Error".
			URL url = new URL(urlAdders);	
			
			// These JVM-wide properties are only ever set, never cleared, so a proxy chosen by an
			// earlier call remains for later ones.
			if ("S".equals(UsaProxy)) {
				System.setProperty("https.proxyHost", ServerProxy);
				System.setProperty("https.proxyPort", PortaProxy);
			}
			
			
			

			String cCacertsPath = cPastaConfig + "/NFeCacertsAll";
			
			InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			KeyStore ks = KeyStore.getInstance("pkcs12");
			try {
				// A wrong password or an unreadable PKCS#12 file arrives as IOException and is
				// logged with a fixed message. The finally block closes the stream in both
				// outcomes.
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());				
			} catch (IOException e) {
				PrintLog.GeraLog(" Senha do Certificado Digital esta incorreta ou Certificado inválido.");
				return "Error";
			} finally {
				entrada.close();
			}		
			
			Enumeration<String> aliasesEnum = ks.aliases();
			String alias="";
			// Stops at the first alias holding a private key; without one, alias ends at the last
			// alias listed, or the empty string for an empty store.
			while (aliasesEnum.hasMoreElements()) {
			    alias = aliasesEnum.nextElement();
			    if (ks.isKeyEntry(alias)) {
			        break;
			    }
			}
			
			X509Certificate certificate = (X509Certificate)ks.getCertificate(alias);
			// The same password unlocks both the store and the key entry.
			PrivateKey privateKey = (PrivateKey)ks.getKey(alias,
					senhaDoCertificadoDoCliente.toCharArray());
			
	        try {
	      	  // Only expiry is caught here; a not-yet-valid certificate throws
	      	  // CertificateNotYetValidException into the outer catch, which also returns "Error".
	      	  certificate.checkValidity();
	        }catch (CertificateExpiredException e) {
	            PrintLog.GeraLog(" Certificado Expirado!");
	            return "Error";
	        }
			
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
			socketFactoryDinamico.setFileCacerts(cCacertsPath);
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			// Registration replaces commons-httpclient's process-wide https handler, so this
			// certificate serves later https connections through that library until another call
			// registers a new one.
			Protocol.registerProtocol("https", protocol);		

			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// The body carries version 4.00, tpAmb 1, the state code in cUF and service STATUS.
			// The stub call below takes no header, so cUF is where the message carries the state
			// code.
			xml.append("<consStatServ versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xml.append("<tpAmb>1</tpAmb>");
			xml.append("<cUF>"+ codigoDoEstado +"</cUF>");
			xml.append("<xServ>STATUS</xServ>");
			xml.append("</consStatServ>");	
			
			OMElement ome = AXIOMUtil.stringToOM(xml.toString());
			try {
				
				br.com.swconsultoria.nfe.wsdl.NFeStatusServico4.NFeStatusServico4Stub.NfeDadosMsg dadosMsg = new br.com.swconsultoria.nfe.wsdl.NFeStatusServico4.NFeStatusServico4Stub.NfeDadosMsg();
				dadosMsg.setExtraElement(ome);
				
				br.com.swconsultoria.nfe.wsdl.NFeStatusServico4.NFeStatusServico4Stub stub = new br.com.swconsultoria.nfe.wsdl.NFeStatusServico4.NFeStatusServico4Stub(url.toString());
				br.com.swconsultoria.nfe.wsdl.NFeStatusServico4.NFeStatusServico4Stub.NfeResultMsg result = stub.nfeStatusServicoNF(dadosMsg);
				// toString on the response element yields its XML text.
				StatusServ = result.getExtraElement().toString(); 
				
			} catch(Exception ex) {
				PrintLog.GeraLog(ex.toString());
				return "Error";
			} 
			return StatusServ;
		} catch (Exception e) {
				PrintLog.GeraLog(e.toString());
		     return "Error";
		}

	}	
	
	
	
	
	
}
