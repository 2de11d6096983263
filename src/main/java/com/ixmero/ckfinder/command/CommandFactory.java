package com.ixmero.ckfinder.command;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;

/**
 * Creates instances of classes implementing Command.
 * Command object is created from its name (the simple name of the command class).
 * Command classes in the command package are found by classpath scanning;
 * further commands can be added with registerCommand.
 * @see Command
 */
@Component
public class CommandFactory {

    /**
     * Keyed by simple class name; registering another class with the same simple name replaces the
     * earlier one.
     */
    protected Map<String, Class<? extends Command>> commandClassMap = new HashMap<>();

    @Autowired
    protected AutowireCapableBeanFactory beanFactory;

    /**
     * Scanning runs in the constructor, before beanFactory is injected; a ClassNotFoundException
     * here aborts creation of this bean.
     */
    public CommandFactory() throws ClassNotFoundException {
        // false turns off the default filters, so only Command implementations match; interfaces
        // are never candidates.
        ClassPathScanningCandidateComponentProvider commandScanner = new ClassPathScanningCandidateComponentProvider(false);
        commandScanner.addIncludeFilter(new AssignableTypeFilter(Command.class));

        Set<BeanDefinition> commandComponents = commandScanner.findCandidateComponents("com.ixmero.ckfinder.command");
        for (BeanDefinition commandComponent : commandComponents) {
            Class commandClass = Class.forName(commandComponent.getBeanClassName());
            registerCommand(commandClass);
        }
    }

    /**
     * Register a command
     *
     * @param commandClass command class
     *
     * @return CommandFactory
     */
    public CommandFactory registerCommand(Class<? extends Command> commandClass) {
        this.commandClassMap.put(commandClass.getSimpleName(), commandClass);
        return this;
    }

    /**
     * Get registered command instance
     *
     * @param commandName command name
     *
     * @return Command
     *
     * @throws IllegalAccessException when command cannot be created
     * @throws InstantiationException when command cannot be created
     */
    public Command getCommand(String commandName) throws IllegalAccessException, InstantiationException {
        // Unknown names give null rather than an exception, so callers must check the result.
        if (!this.commandClassMap.containsKey(commandName)) {
            return null;
        }

        Class<? extends Command> commandClass = this.commandClassMap.get(commandName);
        // Needs a public no-arg constructor; dependencies are filled by field injection right
        // after.
        Command command = commandClass.newInstance();
        beanFactory.autowireBean(command);

        return command;
    }

}
