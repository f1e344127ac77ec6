namespace java com.torlelin.major.tom.rpc.thrift

struct Invocation {
  1: i64 num,
  2: string methodName,
  3: string targetInterface,
  4: optional binary serializedArguments
}

struct InvocationResult {
  1: i64 num,
  2: bool success,
  3: optional binary serializedResult,
  4: optional binary serializedException
}

service MajorTom {
  bool ping(),
  InvocationResult invoke(1: Invocation invocation),
  oneway void invokeAndForget(1: Invocation invocation)
}
