/*
 * Decides whether a code source's signers are accepted by splitting its certificates into runs
 * where each one was issued by the next, then handing each run, encoded, to a native check until
 * one passes. isIssuedBy links neighbours by distinguished name, and makeChain encodes one run.
 */
package opera;

import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

class CertificateHandler
{
	// Split the certificates into chains based on signer and return 'true' as soon
	// as the native handler accepts a chain
	protected static boolean checkCertificates(CodeSource source)
	{
		try
		{
			Certificate[] certs = source.getCertificates();
			if (certs == null || certs.length == 0) return false;
			
			int chainEnd = 0, chainStart = 0;
			while (chainEnd < certs.length)
			{
				int i;
				// The run grows while each certificate is X.509 and issued by the next; for [A
				// issued by B, B, C unrelated], i stops at 1, giving run A,B and then run C.
				for (i = chainEnd; i+1 < certs.length; i++)
				{
					if (!(certs[i] instanceof X509Certificate))
						break;
					
					if (!(certs[i+1] instanceof X509Certificate) ||
						!isIssuedBy((X509Certificate)certs[i], (X509Certificate)certs[i +1]))
					{
						break;
					}
				}
				// chainEnd grows by at least one each pass, so the loop ends; a non-X.509
				// certificate becomes a run of one.
				chainEnd = i + 1;
				
				byte[][] chain = makeChain(certs, chainStart, chainEnd);
				if (chain != null)
				{
					int[] len = new int[chain.length];
					for (int c = 0; c < chain.length; c++)
						len[c] = chain[c].length;
					
					synchronized (source)
					{
						if (acceptCertificateChain(source,
												   source.getLocation().toString(),
												   chain,
												   len,
												   chain.length))
						{
							return true;
						}
					}
				}
				
				chainStart = chainEnd;
			}
			
			return false;
		}
		catch (CertificateEncodingException e)
		{
			return false;
		}
	}
	
	// true if the first certificate was issued by the second one
	private static boolean isIssuedBy(X509Certificate subject, X509Certificate issuer)
	{
		if (subject.getIssuerDN().equals(issuer.getSubjectDN()))
			return true;
		else
			return false;
	}
	
	private static byte[][] makeChain(Certificate[] certs, int beg, int end) throws CertificateEncodingException
	{
		if (beg == end) return null;
			
		byte[][] chain = new byte[end-beg][];
		for (int i = beg; i < end; i++)
			chain[i-beg] = certs[i].getEncoded();
			
		return chain;
	}
	
	private static native boolean acceptCertificateChain(CodeSource source,
														 String url,
														 byte chain[][],
														 int[] len,
														 int chainc);
}
