/*
 * Only the config element is registered at top level; its children are handled inside
 * ConfigDefinitionParser.
 */
package org.velnelix.eao.spring.schema;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class EaoNamespaceHandler extends NamespaceHandlerSupport {

  @Override
  public void init() {
    registerBeanDefinitionParser(EaoSchemaNames.CONFIG_ELEMENT, new ConfigDefinitionParser());
  }
}
