// Stand-in for outside code: the JD XSLT processor is not served by any registry. The project names
// this factory class (properties/FactoryDefault, JDTransform, BasicTransformer, JDBlockProcessor) and
// loads it with Class.forName(...).newInstance(); this one is Xalan-J 2.7.3's SAXTransformerFactory.
package jd.xml.xslt.trax;

import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.xml.utils.DefaultErrorHandler;

/**
 * The XSLT factory under the name the project loads: Xalan-J 2.7.3's TrAX factory. As in the
 * processor it stands for, an XSLT error fails the transformation: its templates' transformers throw on
 * error and fatalError, where Xalan's own print them and go on.
 */
public class TransformerFactoryImpl extends org.apache.xalan.processor.TransformerFactoryImpl
{
	public TransformerFactoryImpl()
	{
		super();
	}

	public Templates newTemplates(Source source) throws TransformerConfigurationException
	{
		final Templates templates = super.newTemplates(source);
		// Xalan gives null for a stylesheet it could not parse; that stays as it is.
		if (templates == null)
			return null;
		return new Templates()
		{
			public Transformer newTransformer() throws TransformerConfigurationException
			{
				Transformer transformer = templates.newTransformer();
				transformer.setErrorListener(new DefaultErrorHandler(true));
				return transformer;
			}

			public Properties getOutputProperties()
			{
				return templates.getOutputProperties();
			}
		};
	}
}
