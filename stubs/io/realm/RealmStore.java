// Stand-in for the storage engine inside Realm Java (it has no public class), written for this
// project because Realm cannot run here. Package-private helper of the io.realm stand-in.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmFileException;
import io.realm.exceptions.RealmMigrationNeededException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import org.bson.types.ObjectId;

/**
 * The objects of one realm file: a list of stored instances per model class, shared by every
 * open Realm of that file and written to the file on each commit.
 *
 * <p>File format (DataOutputStream): the header string, then per class with objects its name, its
 * schema ("field:type" per field), the object count and each object's field values. A value is a
 * tag byte and its data; a link is (class number, object number) in the same file.
 */
final class RealmStore {
    private static final String MAGIC = "io.realm stand-in store 1";
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    private final File file;
    private final boolean deleteIfMigrationNeeded;
    /**
     * Every Realm of the file, on any thread, sees these same instances. Realm Java gives each
     * thread its own objects and throws IllegalStateException when an object is used on another
     * thread.
     */
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    /** The committed state: tables and a snapshot of every object's fields. */
    private Map<Class<?>, List<RealmObject>> savedTables = new LinkedHashMap<>();
    private Map<RealmObject, Object[]> saved = new IdentityHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private volatile Thread writer;
    /** Number of the last commit. */
    volatile long version;
    /** Grows on every change of the store's contents, so live results know to re-run. */
    volatile long modCount;
    private int openCount;
    /** Results with listeners, by identity (RealmResults' equals compares contents). */
    private final Set<RealmResults<?>> listened = Collections.newSetFromMap(new IdentityHashMap<>());

    private RealmStore(File file, boolean deleteIfMigrationNeeded) {
        this.file = file;
        this.deleteIfMigrationNeeded = deleteIfMigrationNeeded;
    }

    // ---- opening and closing ----

    static RealmStore open(RealmConfiguration config) {
        String path = config.canonicalPath();
        synchronized (OPEN) {
            RealmStore store = OPEN.get(path);
            if (store == null) {
                store = new RealmStore(new File(path), config.deleteRealmIfMigrationNeeded);
                store.load();
                OPEN.put(path, store);
            }
            store.openCount++;
            return store;
        }
    }

    /** Called by Realm.close(). The last close drops the store; the file keeps the data. */
    void release(Realm realm) {
        synchronized (listened) {
            listened.removeIf(results -> results.realm == realm);
        }
        synchronized (OPEN) {
            if (--openCount > 0) {
                return;
            }
            OPEN.remove(file.getPath());
        }
        if (inTransaction()) {
            cancel();
        }
    }

    static boolean delete(RealmConfiguration config) {
        String path = config.canonicalPath();
        synchronized (OPEN) {
            if (OPEN.containsKey(path)) {
                throw new IllegalStateException("It's not allowed to delete the file of an open Realm; close every instance first: " + path);
            }
            File target = new File(path);
            new File(path + ".tmp").delete();
            return !target.exists() || target.delete();
        }
    }

    // ---- transactions ----

    boolean inTransaction() {
        return writer == Thread.currentThread();
    }

    /**
     * Only list edits, deletes and copies call this. A plain field write on a managed object is
     * never checked: the next commit saves it, or restore() undoes it. Realm Java throws
     * IllegalStateException for such a write outside a transaction.
     */
    void requireWrite() {
        if (!inTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void begin() {
        if (inTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        writer = Thread.currentThread();
    }

    void commit() {
        requireWrite();
        IOException failure = null;
        try {
            synchronized (this) {
                try {
                    adopt();
                } catch (RuntimeException | Error e) {
                    restore();
                    throw e;
                }
                long next = version + 1;
                Map<RealmObject, Object[]> now = new IdentityHashMap<>();
                for (List<RealmObject> table : tables.values()) {
                    for (RealmObject object : table) {
                        Object[] snapshot = snapshot(object);
                        Object[] before = saved.get(object);
                        if (before == null || !Arrays.deepEquals(before, snapshot)) {
                            object.realmVersion = next;
                        }
                        now.put(object, snapshot);
                    }
                }
                saved = now;
                savedTables = copy(tables);
                version = next;
                modCount++;
                try {
                    save();
                } catch (IOException e) {
                    failure = e;
                }
            }
        } finally {
            writer = null;
            writeLock.unlock();
        }
        if (failure != null) {
            throw new RealmFileException("Could not write " + file + ": " + failure.getMessage(), failure);
        }
        List<RealmResults<?>> targets;
        synchronized (listened) {
            targets = new ArrayList<>(listened);
        }
        targets.forEach(RealmResults::committed);
    }

    void cancel() {
        requireWrite();
        try {
            synchronized (this) {
                restore();
            }
        } finally {
            writer = null;
            writeLock.unlock();
        }
    }

    /** Goes back to the committed state: fields, tables and validity of every object. */
    private void restore() {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                if (!saved.containsKey(object)) {
                    object.realmDeleted = true;
                }
            }
        }
        tables.clear();
        tables.putAll(copy(savedTables));
        saved.forEach((object, snapshot) -> {
            object.realmDeleted = false;
            Model model = model(object.getClass());
            for (int i = 0; i < snapshot.length; i++) {
                model.set(model.fields.get(i), object, thaw(snapshot[i]));
            }
        });
        modCount++;
    }

    // ---- contents ----

    void listen(RealmResults<?> results) {
        synchronized (listened) {
            listened.add(results);
        }
    }

    void unlisten(RealmResults<?> results) {
        synchronized (listened) {
            listened.remove(results);
        }
    }

    void touch() {
        modCount++;
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> rows(Class<E> type) {
        List<RealmObject> table = tables.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
    }

    synchronized boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    synchronized void delete(RealmObject object) {
        requireWrite();
        if (object.realmDeleted) {
            throw new IllegalStateException("This object has already been deleted from the Realm.");
        }
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            table.removeIf(row -> row == object);
        }
        object.realmDeleted = true;
        modCount++;
    }

    synchronized void deleteAll() {
        requireWrite();
        tables.values().forEach(table -> table.forEach(object -> object.realmDeleted = true));
        tables.clear();
        modCount++;
    }

    /**
     * Copies an object, and every object it links to, into this store and returns the stored
     * instance. Objects already stored here are used as they are; links to deleted ones become
     * null. With a primary key, an existing stored object is overwritten if {@code update}, else it
     * is an error. {@code done} maps the sources copied in this call, so cycles are copied once.
     */
    synchronized RealmObject copyIn(RealmObject source, boolean update, Map<RealmObject, RealmObject> done) {
        if (source.realmStore == this) {
            return source.realmDeleted ? null : source;
        }
        RealmObject target = done.get(source);
        if (target != null) {
            return target;
        }
        Class<?> type = source.getClass();
        Model model = model(type);
        Object key = model.key == null ? null : model.get(model.key, source);
        // A null key never matches here, so any number of objects may hold it. Realm Java treats
        // null as a key value like any other and rejects a second object with it.
        target = key == null ? null : find(type, model.key, key);
        if (target != null && !update) {
            // Realm Java throws RealmPrimaryKeyConstraintException for a duplicate key in
            // copyToRealm, not a plain RealmException.
            throw new RealmException("Primary key value already exists: " + key + " (" + type.getSimpleName() + ")");
        }
        if (target == null) {
            target = model.create();
            target.realmStore = this;
            tables.computeIfAbsent(type, t -> new ArrayList<>()).add(target);
            modCount++;
        }
        done.put(source, target);
        for (Field field : model.fields) {
            model.set(field, target, importValue(field, model.get(field, source), update, done));
        }
        return target;
    }

    private Object importValue(Field field, Object value, boolean update, Map<RealmObject, RealmObject> done) {
        if (value instanceof RealmObject) {
            return copyIn((RealmObject) value, update, done);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = managedList(field);
            for (Object element : (RealmList<?>) value) {
                Object stored = element instanceof RealmObject ? copyIn((RealmObject) element, update, done) : element;
                if (stored != null || element == null) {
                    list.items.add(stored);
                }
            }
            return list;
        }
        return thaw(value);
    }

    private RealmObject find(Class<?> type, Field key, Object value) {
        List<RealmObject> table = tables.get(type);
        if (table != null) {
            Model model = model(type);
            for (RealmObject object : table) {
                if (value.equals(model.get(key, object))) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Before a commit: stores objects that managed objects were linked to by plain field writes,
     * turns plain lists into managed ones, and drops links to deleted objects.
     */
    private void adopt() {
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (List<RealmObject> table : new ArrayList<>(tables.values())) {
            for (RealmObject object : new ArrayList<>(table)) {
                Model model = model(object.getClass());
                for (Field field : model.fields) {
                    Object value = model.get(field, object);
                    if (value instanceof RealmObject && ((RealmObject) value).realmStore != this
                            || value instanceof RealmList && ((RealmList<?>) value).store != this) {
                        model.set(field, object, importValue(field, value, true, done));
                    } else if (value instanceof RealmObject && ((RealmObject) value).realmDeleted) {
                        model.set(field, object, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).items.removeIf(e -> e instanceof RealmObject && ((RealmObject) e).realmDeleted);
                    }
                }
            }
        }
    }

    RealmList<Object> managedList(Field field) {
        RealmList<Object> list = new RealmList<>();
        list.store = this;
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (element instanceof WildcardType) {
                element = ((WildcardType) element).getUpperBounds()[0];
            }
            if (element instanceof Class) {
                list.elementType = (Class<?>) element;
            }
        }
        return list;
    }

    // ---- snapshots ----

    /** A RealmList's elements at snapshot time; equal when the elements are. */
    private static final class ListSnapshot {
        final RealmList<?> list;
        final List<Object> items;

        ListSnapshot(RealmList<?> list) {
            this.list = list;
            this.items = new ArrayList<>(list.items);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ListSnapshot && items.equals(((ListSnapshot) other).items);
        }

        @Override
        public int hashCode() {
            return items.hashCode();
        }
    }

    private Object[] snapshot(RealmObject object) {
        Model model = model(object.getClass());
        Object[] values = new Object[model.fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = model.get(model.fields.get(i), object);
            values[i] = value instanceof RealmList ? new ListSnapshot((RealmList<?>) value) : thaw(value);
        }
        return values;
    }

    /** A fresh copy of a snapshot value (mutable values are never shared with the snapshot). */
    @SuppressWarnings("unchecked")
    private static Object thaw(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof ListSnapshot) {
            ListSnapshot snapshot = (ListSnapshot) value;
            ((RealmList<Object>) snapshot.list).items = new ArrayList<>(snapshot.items);
            return snapshot.list;
        }
        return value;
    }

    private static Map<Class<?>, List<RealmObject>> copy(Map<Class<?>, List<RealmObject>> tables) {
        Map<Class<?>, List<RealmObject>> copy = new LinkedHashMap<>();
        tables.forEach((type, rows) -> copy.put(type, new ArrayList<>(rows)));
        return copy;
    }

    // ---- the file ----

    private void load() {
        boolean fresh = !file.exists() || file.length() == 0;
        boolean schemaMatches;
        try {
            schemaMatches = fresh || read();
        } catch (IOException | RuntimeException e) {
            throw new RealmFileException("Could not open " + file + " as a Realm file: " + e, e);
        }
        if (!schemaMatches) {
            if (!deleteIfMigrationNeeded) {
                throw new RealmMigrationNeededException("The model classes differ from the schema stored in " + file);
            }
            tables.clear();
        }
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                saved.put(object, snapshot(object));
            }
        }
        savedTables = copy(tables);
        if (fresh || !schemaMatches) {
            try {
                File directory = file.getParentFile();
                if (directory != null) {
                    directory.mkdirs();
                }
                save();
            } catch (IOException e) {
                throw new RealmFileException("Could not create " + file + ": " + e, e);
            }
        }
    }

    /** Reads the file into the tables; false if a stored schema differs from the model classes. */
    private boolean read() throws IOException {
        List<List<RealmObject>> tablesInFile = new ArrayList<>();
        List<Object[]> pending = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A file written by Realm Java itself fails this check, and the open ends in
            // RealmFileException, so the two file formats cannot be mixed.
            if (!MAGIC.equals(in.readUTF())) {
                throw new IOException("not a Realm file");
            }
            for (int t = in.readInt(); t > 0; t--) {
                String className = in.readUTF();
                String[] schema = new String[in.readInt()];
                for (int i = 0; i < schema.length; i++) {
                    schema[i] = in.readUTF();
                }
                Model model = modelMatching(className, schema);
                if (model == null) {
                    return false;
                }
                Field[] fields = new Field[schema.length];
                for (int i = 0; i < schema.length; i++) {
                    fields[i] = model.byName.get(schema[i].substring(0, schema[i].indexOf(':')));
                }
                List<RealmObject> table = new ArrayList<>();
                for (int r = in.readInt(); r > 0; r--) {
                    RealmObject object = model.create();
                    object.realmStore = this;
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = readValue(in);
                    }
                    pending.add(new Object[] {object, fields, values});
                    table.add(object);
                }
                tables.put(model.type, table);
                tablesInFile.add(table);
            }
        }
        for (Object[] row : pending) {
            RealmObject object = (RealmObject) row[0];
            Field[] fields = (Field[]) row[1];
            Object[] values = (Object[]) row[2];
            Model model = model(object.getClass());
            for (int i = 0; i < fields.length; i++) {
                model.set(fields[i], object, resolve(fields[i], values[i], tablesInFile));
            }
        }
        return true;
    }

    private static Model modelMatching(String className, String[] schema) {
        try {
            Model model = model(Class.forName(className, false, RealmStore.class.getClassLoader()));
            return model.schema().equals(new HashSet<>(Arrays.asList(schema))) ? model : null;
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    private Object resolve(Field field, Object value, List<List<RealmObject>> tablesInFile) {
        if (value instanceof Link) {
            return tablesInFile.get(((Link) value).table).get(((Link) value).row);
        }
        if (value instanceof List) {
            RealmList<Object> list = managedList(field);
            for (Object element : (List<?>) value) {
                list.items.add(resolve(field, element, tablesInFile));
            }
            return list;
        }
        return value;
    }

    /** Writes the tables to a temporary file that then replaces the realm file. */
    private void save() throws IOException {
        List<Class<?>> types = new ArrayList<>();
        Map<RealmObject, Link> links = new IdentityHashMap<>();
        tables.forEach((type, rows) -> {
            if (!rows.isEmpty()) {
                for (int r = 0; r < rows.size(); r++) {
                    links.put(rows.get(r), new Link(types.size(), r));
                }
                types.add(type);
            }
        });
        File temporary = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
            out.writeUTF(MAGIC);
            out.writeInt(types.size());
            for (Class<?> type : types) {
                Model model = model(type);
                out.writeUTF(type.getName());
                out.writeInt(model.fields.size());
                for (Field field : model.fields) {
                    out.writeUTF(Model.describe(field));
                }
                List<RealmObject> rows = tables.get(type);
                out.writeInt(rows.size());
                for (RealmObject object : rows) {
                    for (Field field : model.fields) {
                        writeValue(out, model.get(field, object), links);
                    }
                }
            }
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A link as stored in the file: class number and object number. */
    private static final class Link {
        final int table;
        final int row;

        Link(int table, int row) {
            this.table = table;
            this.row = row;
        }
    }

    private static void writeValue(DataOutputStream out, Object value, Map<RealmObject, Link> links) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof String) {
            out.writeByte(1);
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof Integer) {
            out.writeByte(2);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(3);
            out.writeLong((Long) value);
        } else if (value instanceof Boolean) {
            out.writeByte(4);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Double) {
            out.writeByte(5);
            out.writeDouble((Double) value);
        } else if (value instanceof Float) {
            out.writeByte(6);
            out.writeFloat((Float) value);
        } else if (value instanceof Short) {
            out.writeByte(7);
            out.writeShort((Short) value);
        } else if (value instanceof Byte) {
            out.writeByte(8);
            out.writeByte((Byte) value);
        } else if (value instanceof Date) {
            out.writeByte(9);
            out.writeLong(((Date) value).getTime());
        } else if (value instanceof byte[]) {
            out.writeByte(10);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof ObjectId) {
            out.writeByte(11);
            out.write(((ObjectId) value).toByteArray());
        } else if (value instanceof RealmObject) {
            Link link = links.get(value);
            if (link == null) {
                out.writeByte(0);
            } else {
                out.writeByte(12);
                out.writeInt(link.table);
                out.writeInt(link.row);
            }
        } else if (value instanceof RealmList) {
            List<?> items = ((RealmList<?>) value).items;
            out.writeByte(13);
            out.writeInt(items.size());
            for (Object item : items) {
                writeValue(out, item, links);
            }
        } else {
            // An unsupported field type fails only here, when a commit saves an object holding a
            // non-null value of that type. Realm Java rejects such a model class when the project
            // is built.
            throw new RealmException("Unsupported field type: " + value.getClass().getName());
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    /** Reads one value; links come back as Link and lists as ArrayList, resolved later. */
    private static Object readValue(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case 0: return null;
            case 1: return new String(readBytes(in, in.readInt()), StandardCharsets.UTF_8);
            case 2: return in.readInt();
            case 3: return in.readLong();
            case 4: return in.readBoolean();
            case 5: return in.readDouble();
            case 6: return in.readFloat();
            case 7: return in.readShort();
            case 8: return in.readByte();
            case 9: return new Date(in.readLong());
            case 10: return readBytes(in, in.readInt());
            case 11: return new ObjectId(readBytes(in, 12));
            case 12: return new Link(in.readInt(), in.readInt());
            case 13: {
                int size = in.readInt();
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    items.add(readValue(in));
                }
                return items;
            }
            default: throw new IOException("unknown value tag " + tag);
        }
    }

    // ---- model classes ----

    static Model model(Class<?> type) {
        return MODELS.computeIfAbsent(type, Model::new);
    }

    /** Reads a field, or a path of fields through links ("container._id"); null past a null link. */
    static Object valueAt(Object object, String path) {
        for (String name : path.split("\\.", -1)) {
            if (object == null) {
                return null;
            }
            if (!(object instanceof RealmObject)) {
                throw new IllegalArgumentException("Invalid query path '" + path + "': '" + name + "' follows a field that is not a link");
            }
            Model model = model(object.getClass());
            object = model.get(model.field(name, path), object);
        }
        return object;
    }

    /** Fails with IllegalArgumentException unless the path names fields of the class. */
    static void checkPath(Class<?> type, String path) {
        for (String name : path.split("\\.", -1)) {
            if (type == null || !RealmObject.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Invalid query path '" + path + "': '" + name + "' follows a field that is not a link");
            }
            type = model(type).field(name, path).getType();
        }
    }

    /** The persisted fields of a model class, up to RealmObject, and its primary key. */
    static final class Model {
        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        final Field key;
        private final Constructor<?> constructor;

        Model(Class<?> type) {
            if (!RealmObject.class.isAssignableFrom(type) || type == RealmObject.class) {
                throw new IllegalArgumentException(type.getName() + " is not a RealmObject subclass");
            }
            this.type = type;
            Field primaryKey = null;
            // Fields of intermediate superclasses are collected too, with the parent's fields
            // first, and a subclass field hides a parent field of the same name. Realm Java
            // requires a model class to extend RealmObject directly.
            for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) {
                List<Field> declared = new ArrayList<>();
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Fields marked with Realm's @Ignore are not skipped here, so they are stored
                    // and take part in the schema comparison. Realm Java leaves them out.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.getName().contains("$") || byName.containsKey(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    declared.add(field);
                    byName.put(field.getName(), field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        // When several fields carry @PrimaryKey, the last one found is used. Realm
                        // Java rejects such a class at build time.
                        primaryKey = field;
                    }
                }
                fields.addAll(0, declared);
            }
            key = primaryKey;
            Constructor<?> noArguments;
            try {
                noArguments = type.getDeclaredConstructor();
                noArguments.setAccessible(true);
            } catch (NoSuchMethodException e) {
                noArguments = null;
            }
            constructor = noArguments;
        }

        static String describe(Field field) {
            return field.getName() + ":" + field.getGenericType().getTypeName();
        }

        Set<String> schema() {
            Set<String> schema = new HashSet<>();
            fields.forEach(field -> schema.add(describe(field)));
            return schema;
        }

        Field field(String name, String path) {
            Field field = byName.get(name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query path '" + path + "': " + type.getSimpleName() + " has no field '" + name + "'");
            }
            return field;
        }

        RealmObject create() {
            if (constructor == null) {
                throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments");
            }
            try {
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create " + type.getName(), e);
            }
        }

        Object get(Field field, Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Field field, Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
