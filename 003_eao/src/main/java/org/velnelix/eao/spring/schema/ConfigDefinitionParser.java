/*
 * Parses a config element into registry entries. It first makes sure a shared SpringEaoBuilder
 * definition exists. It then registers a default-actions set under a name and walks the element's
 * children. Each scan-packages or bean child produces Eao factory definitions, each carrying that
 * default-actions name, and these are registered directly, so parse returns null.
 */
package org.velnelix.eao.spring.schema;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.velnelix.eao.spring.DefaultActionSet;
import org.velnelix.eao.spring.SpringEaoBuilder;
import org.velnelix.eao.spring.SpringEaoFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigDefinitionParser implements BeanDefinitionParser {

  static final Logger logger = LoggerFactory.getLogger(ConfigDefinitionParser.class);

  private EaoBeanDefinitionParser eaoParser = new EaoBeanDefinitionParser();

  private DefaultActionsDefinitionParser actionParser = new DefaultActionsDefinitionParser();

  private ScanEaoDefinitionParser scanParser = new ScanEaoDefinitionParser();

  public BeanDefinition parse(Element element, ParserContext parserContext) {
    BeanDefinitionRegistry registry = parserContext.getRegistry();
    // Runs before any Eao bean is registered. A later config element finds the builder already
    // present and skips it.
    registerDefaultBuilder(registry);

    // Each Eao factory receives this bean name as a plain string property, not as a bean
    // reference.
    String defaultAction = registerDefaultActions(element, parserContext);

    NodeList child = element.getChildNodes();
    for (int i = 0; i < child.getLength(); i++) {
      Node node = child.item(i);
      // Whitespace text and comment nodes are skipped; only elements are dispatched.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      String name = node.getLocalName();
      if (name.equals(EaoSchemaNames.SCAN_PACKAGES_ELEMENT)) {
        // Scanned definitions come back unregistered. Each one gets the default-actions name and
        // is then registered under the name the scanner chose.
        Set<BeanDefinitionHolder> beanDefinitions = scanParser.parse((Element) node, parserContext);
        for (BeanDefinitionHolder holder : beanDefinitions) {
          String beanName = holder.getBeanName();

          BeanDefinition eaoBean = holder.getBeanDefinition();
          eaoBean.getPropertyValues().addPropertyValue(new PropertyValue(SpringEaoFactory.ATTRIBUTE_DEFAULT_ACTIONS_NAME, defaultAction));

          registry.registerBeanDefinition(beanName, eaoBean);
        }
      } else if (name.equals(EaoSchemaNames.BEAN_ELEMENT)) {
        BeanDefinition eaoBean = eaoParser.parse((Element) node, parserContext);
        eaoBean.getPropertyValues().addPropertyValue(new PropertyValue(SpringEaoFactory.ATTRIBUTE_DEFAULT_ACTIONS_NAME, defaultAction));

        // The id attribute becomes the registry name. DOM getAttribute returns an empty string
        // when the attribute is absent.
        String beanName = ((Element) node).getAttribute(EaoSchemaNames.BEAN_ATTRIBUTE_ID);

        registry.registerBeanDefinition(beanName, eaoBean);
      }
    }
    return null;
  }

  private String registerDefaultActions(Element element, ParserContext parserContext) {
    BeanDefinitionRegistry registry = parserContext.getRegistry();
    // The type attribute must exactly match a constant name, Hibernate or JPA; any other value
    // makes valueOf throw IllegalArgumentException.
    EaoType type = EaoType.valueOf(element.getAttribute(EaoSchemaNames.CONFIG_ATTRIBUTE_TYPE));
    String beanName = element.getAttribute(EaoSchemaNames.CONFIG_ATTRIBUTE_DEFAULT_ACTIONS_NAME);
    if (StringUtils.isBlank(beanName)) {
      // One name per type, so an unnamed config of another type does not replace this set.
      beanName = "default_actions_" + type;
    }

    BeanDefinition defaultActions = null;

    NodeList child = element.getChildNodes();
    for (int i = 0; i < child.getLength(); i++) {
      Node node = child.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals(EaoSchemaNames.DEFAULT_ACTIONS_ELEMENT)) {
          defaultActions = actionParser.parse((Element) node, parserContext);
          // Only the first default-actions child is read.
          break;
        }
      }
    }

    // DefaultActionsDefinitionParser also returns null for a default-actions element with no
    // action children, so that case falls back to the type's built-in classes too.
    if (defaultActions == null) { //如果没有默认的 Action, 则注册默认的 Action
      BeanDefinitionBuilder factory = BeanDefinitionBuilder.genericBeanDefinition(DefaultActionSet.class);
      factory.addPropertyValue(DefaultActionSet.ATTRIBUTE_CLASSES, type.getDefaultActions());

      defaultActions = factory.getBeanDefinition();
    }

    registry.registerBeanDefinition(beanName, defaultActions);

    return beanName;
  }

  private void registerDefaultBuilder(BeanDefinitionRegistry registry) {
    // Checked first, so a builder already defined under the shared name is kept rather than
    // replaced.
    if (registry.containsBeanDefinition(SpringEaoFactory.DEFAULT_EAO_BUILDER_NAME)) {
      logger.debug("默认 Eao Builder 已经存在！");
      return;
    }

    GenericBeanDefinition defaultBuilderDef = new GenericBeanDefinition();

    defaultBuilderDef.setBeanClass(SpringEaoBuilder.class);

    registry.registerBeanDefinition(SpringEaoFactory.DEFAULT_EAO_BUILDER_NAME, defaultBuilderDef);

    logger.debug("注册默认的 Eao Builder");
  }
}
