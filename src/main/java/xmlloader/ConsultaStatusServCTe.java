/*
 * Queries a CT-e status web service over client-certificate TLS and returns the response XML as a
 * string, or the literal "Error". Callers first fill static fields through the instance setters
 * (state code, certificate path and password, config folder, proxy) and then call the static
 * ConsultaSituacao. That method picks an endpoint from the two-digit state code, loads the PKCS#12
 * certificate, registers a client-certificate socket factory for https and sends a fixed status
 * request through a generated SOAP stub. Because every field is static, all instances and calls
 * share the last values set, and exceptions inside ConsultaSituacao are logged through PrintLog
 * instead of thrown.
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

public class ConsultaStatusServCTe {

	private static final int SSL_PORT = 443;
	private static String senhaDoCertificadoDoCliente;
	private static String caminhoDoCertificadoDoCliente;
	private static String cCodUF;
	private static String cPastaConfig;
	/**
	 * Holds the XML of the last successful response; each successful call overwrites it and then
	 * returns it.
	 */
	private static String StatusServCte;
	static PrintLog Log = new PrintLog();	
	private static String UsaProxy = null;
	private static String ServerProxy = null;
	private static String PortaProxy = null;
	private static String UserProxy = null;
	private static String SenhaProxy = null;
	private static String cPastaLog = null;
	private static String cIdFederLog = null;

	public ConsultaStatusServCTe() {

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

	/**
	 * Keeps the first two characters of the access key as the state code, which selects the
	 * endpoint and fills the cUF header; a key starting "35" gives "35". A key shorter than two
	 * characters throws StringIndexOutOfBoundsException here.
	 */
	public void setChaveNFE(String chave){

		cCodUF = chave.substring(0,2);		
		
	}
	
	public void setCaminhoCertificado(String caminho){
		
		caminhoDoCertificadoDoCliente = caminho;
		
	}
	

	public void setSerieCTE(String serie){
	}

	public void setPastaLog(String pasta){
		cPastaLog = pasta;
		
	}	
	
	public void setIdFederLog(String idFeder){
		cIdFederLog = idFeder;
		
	}		
	
	/**
	 * ConsultaSituacao appends "/NFeCacertsAll" to this folder and hands the result to the socket
	 * factory as its CA file.
	 */
	public void setPastaConfig(String pasta){
		cPastaConfig = pasta;
	}	
	

	public static void main(String[] args) {
	}

	/**
	 * All input comes from the static fields, so the setters must run first; if the state code was
	 * never set, the first equals call throws NullPointerException and the outer catch returns
	 * "Error".
	 */
	public static String ConsultaSituacao(String[] args) throws IOException, Exception {
		try {
			String codigoDoEstado = cCodUF;
			String urlAdders = null;
	
			// These are independent ifs rather than else-ifs, but each code appears in at most one
			// test, so at most one URL is assigned; "35" matches only the second test.
			if(codigoDoEstado.equals("31")){
				urlAdders = "https://cte.fazenda.mg.gov.br/cte/services/CteStatusServico";
			}
			
			if(codigoDoEstado.equals("35")){
				urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteStatusServico.asmx";
			}
			
			if(codigoDoEstado.equals("43")){
				urlAdders = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
			}
		
			if(codigoDoEstado.equals("50")) {
				urlAdders = "https://producao.cte.ms.gov.br/ws/CteStatusServico";
			}
			
			if(codigoDoEstado.equals("51")) {
				urlAdders = "https://cte.sefaz.mt.gov.br/ctews/services/CteStatusServico";
			}
				
			if(codigoDoEstado.equals("41")) {
				urlAdders = "https://cte.fazenda.pr.gov.br/cte/CteStatusServico?wsdl";
			}
			
			if(codigoDoEstado.equals("26") || codigoDoEstado.equals("14") || codigoDoEstado.equals("16")) {
				urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx";
			}
				
			if(codigoDoEstado.equals("27") || codigoDoEstado.equals("13") || codigoDoEstado.equals("29") || codigoDoEstado.equals("23") || codigoDoEstado.equals("32") 
					|| codigoDoEstado.equals("52") || codigoDoEstado.equals("21") || codigoDoEstado.equals("25") || codigoDoEstado.equals("22") || codigoDoEstado.equals("33") 
					|| codigoDoEstado.equals("24") || codigoDoEstado.equals("11") || codigoDoEstado.equals("42") || codigoDoEstado.equals("28") || codigoDoEstado.equals("17") 
					|| codigoDoEstado.equals("12") || codigoDoEstado.equals("53") || codigoDoEstado.equals("15")) {
				urlAdders = "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx";
			
			}
			// A code matched by no branch leaves urlAdders null, so this constructor throws and
			// the outer catch logs it and returns "Error".
			URL url = new URL(urlAdders);	
			
			// These are JVM-wide system properties that are only ever set here, so a proxy set by
			// an earlier call stays in effect for later calls in the same process.
			if ("S".equals(UsaProxy)) {
				System.setProperty("https.proxyHost", ServerProxy);
				System.setProperty("https.proxyPort", PortaProxy);
			}
			
			
			

			String cCacertsPath = cPastaConfig + "/NFeCacertsAll";
			
			InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			KeyStore ks = KeyStore.getInstance("pkcs12");
			try {
				// KeyStore.load reports a wrong password or an unreadable PKCS#12 file as
				// IOException, which is logged with a fixed message. The finally block closes the
				// stream in both outcomes.
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());				
			} catch (IOException e) {
				PrintLog.GeraLog("Senha do Certificado Digital esta incorreta ou Certificado inválido.");
				return "Error";
			} finally {
				entrada.close();
			}		
			
			Enumeration<String> aliasesEnum = ks.aliases();
			String alias="";
			// Takes the first alias that holds a private key. If none does, alias is left at the
			// last alias listed, or at the empty string for an empty store.
			while (aliasesEnum.hasMoreElements()) {
			    alias = aliasesEnum.nextElement();
			    if (ks.isKeyEntry(alias)) {
			        break;
			    }
			}
			
			X509Certificate certificate = (X509Certificate)ks.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey)ks.getKey(alias,
					senhaDoCertificadoDoCliente.toCharArray());
			
	        try {
	      	  // Only expiry is handled here; a certificate that is not yet valid throws
	      	  // CertificateNotYetValidException, which reaches the outer catch and also ends in
	      	  // "Error".
	      	  certificate.checkValidity();
	        }catch (CertificateExpiredException e) {
	            PrintLog.GeraLog(" Certificado Expirado!");
	            return "Error";
	        }
			
			// Registering the factory under "https" replaces commons-httpclient's process-wide
			// https handler, so later https connections through that library use this certificate
			// until another call registers a new one.
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
			socketFactoryDinamico.setFileCacerts(cCacertsPath);
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			Protocol.registerProtocol("https", protocol);		

			StringBuilder xml = new StringBuilder();
			// The body is fixed: version 3.00, tpAmb 1 and service STATUS. The state code goes in
			// the header built below, not in the body.
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<consStatServCte versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xml.append("<tpAmb>1</tpAmb>");
			xml.append("<xServ>STATUS</xServ>");
			xml.append("</consStatServCte>");	
			
			OMElement ome = AXIOMUtil.stringToOM(xml.toString());
			try {
				
				br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteDadosMsg dadosCte = new br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteDadosMsg();
				dadosCte.setExtraElement(ome);
				
				
				br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteCabecMsg cteCabecMsg = new br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteCabecMsg();
				// The header repeats the data version 3.00 used in the body.
				cteCabecMsg.setCUF(codigoDoEstado);
				cteCabecMsg.setVersaoDados("3.00");
				br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteCabecMsgE cteCabecMsgE = new br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteCabecMsgE();	
				cteCabecMsgE.setCteCabecMsg(cteCabecMsg);
				
				br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub stub = new br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub(url.toString());
				br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub.CteStatusServicoCTResult result = stub.cteStatusServicoCT(dadosCte, cteCabecMsgE);	
				// toString on the response element yields its XML text.
				StatusServCte = result.getExtraElement().toString(); 
				
			} catch(Exception ex) {
				PrintLog.GeraLog(ex.toString());
				return "Error";
			} 
			return StatusServCte;
		} catch (Exception e) {
				PrintLog.GeraLog(e.toString());
		     return "Error";
		}

	}	
	
	
	
	
	
}
