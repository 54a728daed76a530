/*
 * Defines the checked exception family for the image similarity code. SimilarException is the
 * common base, so callers can catch one type. Each nested subclass fixes the message for one
 * failure kind, such as shard state, warehouse state, tag handling, config reading, image
 * conversion or coordination-node operations. Most subclasses keep a private prefix constant and
 * join it to a caller-supplied reason. Constructors taking a cause pass it up, so getCause still
 * reaches the underlying error. No subclass adds instance fields or behaviour beyond its message.
 */
package com.midadex.isimilar;

public class SimilarException extends Exception {
	private static final long serialVersionUID = -4330601945393527515L;

	/**
	 * Reports a failed call on the coordination tree, and the message names both the operation and
	 * the node path. For example, SET_DATA on /shards/a gives "Operation 'SET_DATA' failed on path
	 * /shards/a". No cause is kept, so the thrower must log the underlying error itself if it is
	 * needed.
	 */
	public static class ZookeeperException extends SimilarException {
		private static final long serialVersionUID = -2286891701849624803L;

		/**
		 * operation.name() copies the constant's exact spelling into the message text, so renaming
		 * a constant changes what gets logged.
		 */
		public enum Operation {
			CREATE_NODE,
			SET_DATA,
			GET_CHILDREN,
			DELETE_NODE,
			GET_DATA
		}

		/**
		 * A null operation throws NullPointerException from operation.name() before the exception
		 * exists, while a null path just prints as null.
		 */
		public ZookeeperException(Operation operation, String path) {
			super("Operation '" + operation.name() + "' failed on path " + path);
		}
	}

	public SimilarException() {
		super();
	}

	public SimilarException(String message, Throwable cause) {
		super(message, cause);
	}

	public SimilarException(String message) {
		super(message);
	}

	/**
	 * Exception(Throwable) sets the message to cause.toString() when the cause is non-null. The
	 * subclasses' cause-only constructors differ: they keep their fixed prefix as the message.
	 */
	public SimilarException(Throwable cause) {
		super(cause);
	}

	/**
	 * No space follows the colon, so shard s1 gives "Dirty Shard:s1".
	 */
	public static class DirtyShardException extends SimilarException {
		private static final long serialVersionUID = 5157203748284638743L;

		public DirtyShardException(String shardName) {
			super("Dirty Shard:" + shardName);
		}

	}

	public static class ShardExistException extends SimilarException {
		private static final long serialVersionUID = 1397458400662250442L;

		public ShardExistException(String shardName) {
			super("Shard exist: " + shardName);
		}
	}

	public static class ShardInActionException extends SimilarException {
		private static final long serialVersionUID = -6442613431481770644L;

		public ShardInActionException(String shardName) {
			super("Shard in action: " + shardName);
		}
	}

	/**
	 * The server name comes first rather than after a prefix, so node3 gives "node3 is in safe
	 * mode".
	 */
	public static class SafeModeException extends SimilarException {

		private static final long serialVersionUID = 2164132911612315700L;

		public SafeModeException(String server) {
			super(server + " is in safe mode");
		}

	}

	public static class ServerCannotReachedException extends SimilarException {
		private static final long serialVersionUID = -8703291597172965146L;

		public ServerCannotReachedException(String server) {
			super("Server Cannot Reached: " + server);
		}

	}

	public static class DaemonServerExistException extends SimilarException {
		private static final long serialVersionUID = 1720614789158338269L;

		public DaemonServerExistException(String serverName) {
			super("Daemon Server Exist: " + serverName);
		}
	}

	public static class ShardNotExistException extends SimilarException {
		private static final long serialVersionUID = 4700736478534004949L;

		public ShardNotExistException(String shardName) {
			super("Shard is not exist: " + shardName);
		}

	}

	/**
	 * The no-argument form leaves getMessage null. The three-argument form formats its values, so
	 * what Index, expected 2, got 3 gives "Index Version Mismatch: expected 2, got 3".
	 */
	public static class VersionMismatchException extends SimilarException {
		private static final long serialVersionUID = -2286891701849624803L;

		public VersionMismatchException() {
		}

		public VersionMismatchException(String what, int expected, int got) {
			super(String.format("%s Version Mismatch: expected %d, got %d", what,
					expected, got));
		}
	}

	/**
	 * Only the implicit no-argument constructor exists, so getMessage returns null and no detail
	 * travels with this exception.
	 */
	public static class BadMagicNumException extends SimilarException {
		private static final long serialVersionUID = -2286891701849624803L;
	}

	public static class FileVersionMismatchException extends SimilarException {
		private static final long serialVersionUID = -2286891701849624803L;

		public FileVersionMismatchException() {
		}

		public FileVersionMismatchException(String reason) {
			super(reason);
		}
	}

	/**
	 * Every message starts with the read-failure prefix. The no-argument and cause-only forms use
	 * the prefix as the whole message. The reason forms append the text directly, so "missing
	 * port" gives "Read config file failed: missing port".
	 */
	public static class ConfigException extends SimilarException {
		private static final long serialVersionUID = 1L;
		/**
		 * Each subclass has its own private constant under this same name, so the text differs
		 * from class to class.
		 */
		private static final String EROOR_MESSAGE = "Read config file failed: ";

		public ConfigException() {
			super(EROOR_MESSAGE);
		}

		public ConfigException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public ConfigException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}

		public ConfigException(String reason) {
			super(EROOR_MESSAGE + reason);
		}
	}

	/**
	 * There is no reason-only constructor, so a caller with a reason must also supply a cause.
	 */
	public static class ConvertImageException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Convert image failed: ";

		public ConvertImageException() {
			super(EROOR_MESSAGE);
		}

		public ConvertImageException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public ConvertImageException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	public static class BadTagTypeException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Invalidate tag type: ";

		public BadTagTypeException() {
			super(EROOR_MESSAGE);
		}

		/**
		 * The argument is appended to the message as text and is not set as the cause, so getCause
		 * stays null.
		 */
		public BadTagTypeException(String cause) {
			super(EROOR_MESSAGE + cause);
		}

		public BadTagTypeException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	public static class PermissionDeniedException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Permission Denied: ";

		public PermissionDeniedException() {
			super(EROOR_MESSAGE);
		}

		public PermissionDeniedException(String reason) {
			super(EROOR_MESSAGE + reason);
		}

		public PermissionDeniedException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	public static class ImageTagExistException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Tag exist: ";

		public ImageTagExistException(String reason) {
			super(EROOR_MESSAGE + reason);
		}

		public ImageTagExistException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public ImageTagExistException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}

	}

	/**
	 * Only a name-taking constructor exists, so no cause can be attached.
	 */
	public static class TagGroupExistException extends SimilarException {
		private static final long serialVersionUID = 7687621791497774380L;
		private static final String EROOR_MESSAGE = "Tag Group exist: ";

		public TagGroupExistException(String name) {
			super(EROOR_MESSAGE + name);
		}

	}

	public static class ImageTagCreateException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Create Tag failed: ";

		public ImageTagCreateException(String reason) {
			super(EROOR_MESSAGE + reason);
		}

		public ImageTagCreateException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public ImageTagCreateException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	public static class ImageWarehouseExistException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Image warehouse exist:";

		public ImageWarehouseExistException(String reason) {
			super(EROOR_MESSAGE + reason);
		}

		public ImageWarehouseExistException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public ImageWarehouseExistException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	public static class WarehouseDisabledException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Image warehouse is not exist:";

		public WarehouseDisabledException(String reason) {
			super(EROOR_MESSAGE + reason);
		}

	}

	public static class ImageWarehouseClosedException extends
			SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Image warehouse closed:";

		public ImageWarehouseClosedException(String reason) {
			super(EROOR_MESSAGE + reason);
		}

		public ImageWarehouseClosedException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}

	}

	public static class WarehouseNotExistException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Image warehouse not exist:";

		public WarehouseNotExistException(String reason) {
			super(EROOR_MESSAGE + reason);
		}

		public WarehouseNotExistException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public WarehouseNotExistException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	/**
	 * Offers no reason-only form, so a reason always comes with a cause.
	 */
	public static class DBOperationException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "A operation on image database failed:";

		public DBOperationException() {
			super(EROOR_MESSAGE);
		}

		public DBOperationException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public DBOperationException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	public static class WarehouseExistException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "image warehouse exist: ";

		public WarehouseExistException(String name) {
			super(EROOR_MESSAGE + name);
		}

	}

	public static class ImageDBRemoveException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "remove image database failed: ";

		public ImageDBRemoveException() {
			super(EROOR_MESSAGE);
		}

		public ImageDBRemoveException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public ImageDBRemoveException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	public static class SaveImageException extends SimilarException {
		private static final long serialVersionUID = 1L;
		private static final String EROOR_MESSAGE = "Save image failed: ";

		public SaveImageException() {
			super(EROOR_MESSAGE);
		}

		public SaveImageException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public SaveImageException(String reason, Throwable cause) {
			super(EROOR_MESSAGE + reason, cause);
		}
	}

	/**
	 * Shares its simple name with java.lang.UnsupportedOperationException. Inside
	 * SimilarException, and in any code importing this nested class, the simple name means this
	 * checked type. Callers wanting the unchecked JDK one must use its qualified name.
	 */
	public static class UnsupportedOperationException extends
			SimilarException {
		private static final long serialVersionUID = -3891958310058702227L;
		private static final String EROOR_MESSAGE = "The operation unsupported: ";

		public UnsupportedOperationException(String operation) {
			super(EROOR_MESSAGE + operation);
		}

		public UnsupportedOperationException(Throwable cause) {
			super(EROOR_MESSAGE, cause);
		}

		public UnsupportedOperationException(String operation, Throwable cause) {
			super(EROOR_MESSAGE + operation, cause);
		}
	}

	/**
	 * Both constructors take the field name, not a class name, so color gives "Indexer class not
	 * found for field: color".
	 */
	public static class IndexerClassNotFoundException extends
			SimilarException {
		private static final long serialVersionUID = -3891958310058702227L;
		private static final String EROOR_MESSAGE = "Indexer class not found for field: ";

		public IndexerClassNotFoundException(String field) {
			super(EROOR_MESSAGE + field);
		}

		public IndexerClassNotFoundException(String field, Throwable cause) {
			super(EROOR_MESSAGE + field, cause);
		}
	}

	public static class SearcherClassNotFoundException extends
			SimilarException {
		private static final long serialVersionUID = -3891958310058702227L;
		private static final String EROOR_MESSAGE = "Searcher class not found for field: ";

		public SearcherClassNotFoundException(String field) {
			super(EROOR_MESSAGE + field);
		}

		public SearcherClassNotFoundException(String field, Throwable cause) {
			super(EROOR_MESSAGE + field, cause);
		}
	}
}
