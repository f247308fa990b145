/*
 * Turns a default-actions element into a DefaultActionSet definition whose classes property is the
 * set of class attributes from its action children. It returns null when there is no action child,
 * and ConfigDefinitionParser treats that as a request for the type's built-in defaults.
 */
package org.velnelix.eao.spring.schema;

import org.velnelix.eao.spring.DefaultActionSet;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.ManagedSet;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultActionsDefinitionParser implements BeanDefinitionParser {

  public BeanDefinition parse(Element element, ParserContext parserContext) {
    GenericBeanDefinition def = new GenericBeanDefinition();
    def.setBeanClass(DefaultActionSet.class);

    ManagedSet set = new ManagedSet();

    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element) node;
        if (e.getLocalName().equals(EaoSchemaNames.ACTION_ELEMENT)) {
          String action = e.getAttribute(EaoSchemaNames.ACTION_ATTRIBUTE_CLASS);
          // Targeting Class makes Spring convert each class name into a Class object when it fills
          // the property.
          set.add(new TypedStringValue(action, Class.class));
        }
      }
    }
    if (set.size() > 0) {
      MutablePropertyValues prop = new MutablePropertyValues();
      prop.addPropertyValue(DefaultActionSet.ATTRIBUTE_CLASSES, set);

      def.setPropertyValues(prop);

      return def;
    }
    return null;
  }

}
