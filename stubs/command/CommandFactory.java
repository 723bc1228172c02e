// Stand-in for the mesh SDK's parameter factory: one create method per parameter class.
package command;

public final class CommandFactory {

    private CommandFactory() {
    }

    public static CommandBuilder createCommandBuilder() {
        return new CommandBuilder();
    }

    public static JoinConfig createJoinConfig() {
        return new JoinConfig();
    }

    public static LoginParams createLoginParams() {
        return new LoginParams();
    }

    public static ConnectionConfig createConnectionConfig() {
        return new ConnectionConfig();
    }
}
