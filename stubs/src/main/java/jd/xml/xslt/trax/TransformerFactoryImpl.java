// Stand-in for outside code: the JD XSLT processor is not served by any registry. The project names
// this factory class (properties/FactoryDefault, JDTransform, BasicTransformer, JDBlockProcessor) and
// loads it with Class.forName(...).newInstance(); this one is Xalan-J 2.7.3's SAXTransformerFactory.
package jd.xml.xslt.trax;

/** The XSLT factory under the name the project loads: Xalan-J 2.7.3's TrAX factory. */
public class TransformerFactoryImpl extends org.apache.xalan.processor.TransformerFactoryImpl
{
	public TransformerFactoryImpl()
	{
		super();
	}
}
