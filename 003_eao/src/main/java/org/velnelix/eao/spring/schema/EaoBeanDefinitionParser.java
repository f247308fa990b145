/*
 * Builds a SpringEaoFactory definition from a bean element. The interface attribute becomes the
 * clazz property, and the class attributes of the action children become a set-valued actions
 * property. The bean name and the default-actions name are added by ConfigDefinitionParser.
 */
package org.velnelix.eao.spring.schema;

import org.velnelix.eao.spring.SpringEaoFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedSet;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EaoBeanDefinitionParser implements BeanDefinitionParser {
  public BeanDefinition parse(Element element, ParserContext parserContext) {
    BeanDefinitionBuilder factory = BeanDefinitionBuilder.genericBeanDefinition(SpringEaoFactory.class);

    String clazz = element.getAttribute(EaoSchemaNames.BEAN_ATTRIBUTE_INTERFACE);
    // Held as an untyped string, so it is converted to the property's declared type when Spring
    // populates the factory.
    factory.addPropertyValue(SpringEaoFactory.ATTRIBUTE_CLAZZ, new TypedStringValue(clazz));

    ManagedSet actions = new ManagedSet();

    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element) node;
        if (e.getLocalName().equals(EaoSchemaNames.ACTION_ELEMENT)) {
          String name = e.getAttribute(EaoSchemaNames.ACTION_ATTRIBUTE_CLASS);
          actions.add(new TypedStringValue(name));
        }
      }
    }
    // Set even when there are no action children, so the property is always present.
    factory.addPropertyValue(SpringEaoFactory.ATTRIBUTE_ACTIONS, actions);
    return factory.getBeanDefinition();
  }
}
