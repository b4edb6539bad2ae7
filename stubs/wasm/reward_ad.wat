;; Stands in for the ad network's reward-ad module (assets core/module.wasm and its copies at
;; core/aot/<abi>/module.aot). Follows the ABI of com.tapsdk.tapad.internal.runtime: strings are
;; (ptr, len) UTF-8 in linear memory allocated through alloc; events leave through
;; env.emit_event(handle, type_ptr, type_len, payload_ptr, payload_len). The loaded-ad payload is
;; the load request itself with a track id for the instance handle put in front, so space_id,
;; request_id and the other request fields come back to the caller.
(module
  (import "env" "emit_event" (func $emit (param i32 i32 i32 i32 i32)))
  (import "env" "log" (func $log (param i32 i32)))
  (memory (export "memory") 1)
  (global $heap (mut i32) (i32.const 1024))
  (global $next (mut i32) (i32.const 1))
  (data (i32.const 0) "onRewardAdLoaded")
  (data (i32.const 16) "onAdShow")
  (data (i32.const 24) "onAdValidShow")
  (data (i32.const 37) "onVideoComplete")
  (data (i32.const 52) "onRewardVerify")
  (data (i32.const 66) "onAdClose")
  (data (i32.const 75) "onRewardAdError")
  (data (i32.const 90) "{}")
  (data (i32.const 92) "{\"success\":true}")
  (data (i32.const 108) "{\"track_id\":\"h")
  (data (i32.const 122) "{\"code\":-1,\"message\":\"empty load request\"}")
  (data (i32.const 164) "init_crypto ")

  ;; bump allocator; memory grows as needed, nothing is freed
  (func $alloc (export "alloc") (param $len i32) (result i32)
    (local $p i32)
    (local.set $p (global.get $heap))
    (global.set $heap (i32.and (i32.add (i32.add (local.get $p) (local.get $len)) (i32.const 7)) (i32.const -8)))
    (if (i32.gt_u (global.get $heap) (i32.shl (memory.size) (i32.const 16)))
      (then (drop (memory.grow (i32.add (i32.const 1)
        (i32.shr_u (i32.sub (global.get $heap) (i32.shl (memory.size) (i32.const 16))) (i32.const 16)))))))
    (local.get $p))

  ;; writes v in decimal at dst, returns the digit count
  (func $itoa (param $dst i32) (param $v i32) (result i32)
    (local $n i32) (local $t i32)
    (local.set $t (local.get $v))
    (local.set $n (i32.const 1))
    (block $done
      (loop $count
        (br_if $done (i32.lt_u (local.get $t) (i32.const 10)))
        (local.set $t (i32.div_u (local.get $t) (i32.const 10)))
        (local.set $n (i32.add (local.get $n) (i32.const 1)))
        (br $count)))
    (local.set $t (local.get $n))
    (loop $write
      (local.set $t (i32.sub (local.get $t) (i32.const 1)))
      (i32.store8 (i32.add (local.get $dst) (local.get $t))
        (i32.add (i32.const 48) (i32.rem_u (local.get $v) (i32.const 10))))
      (local.set $v (i32.div_u (local.get $v) (i32.const 10)))
      (br_if $write (local.get $t)))
    (local.get $n))

  ;; instance handles are handed out in order from 1; a destroyed handle is not reused
  (func (export "ad_create_instance") (result i32)
    (global.set $next (i32.add (global.get $next) (i32.const 1)))
    (i32.sub (global.get $next) (i32.const 1)))
  (func (export "ad_destroy_instance") (param i32))

  ;; the stand-in needs no keys: nothing is kept, only the two key lengths are logged
  ;; ("init_crypto <len1>,<len2>")
  (func (export "init_crypto") (param $id i64) (param $k1 i32) (param $l1 i32) (param $k2 i32) (param $l2 i32)
    (param i32 i32 i32 i32)
    (local $out i32) (local $n i32)
    (local.set $out (call $alloc (i32.const 40)))
    (memory.copy (local.get $out) (i32.const 164) (i32.const 12))
    (local.set $n (i32.add (i32.const 12) (call $itoa (i32.add (local.get $out) (i32.const 12)) (local.get $l1))))
    (i32.store8 (i32.add (local.get $out) (local.get $n)) (i32.const 44))
    (local.set $n (i32.add (local.get $n) (i32.const 1)))
    (local.set $n (i32.add (local.get $n) (call $itoa (i32.add (local.get $out) (local.get $n)) (local.get $l2))))
    (call $log (local.get $out) (local.get $n)))

  ;; (handle, kind, request json) -> onRewardAdLoaded {"track_id":"h<handle>", <request fields>}
  (func (export "ad_load_instance") (param $h i32) (param $kp i32) (param $kl i32) (param $jp i32) (param $jl i32)
    (local $out i32) (local $n i32)
    (if (i32.or (i32.lt_u (local.get $jl) (i32.const 3))
                (i32.ne (i32.load8_u (local.get $jp)) (i32.const 123)))
      (then
        (call $emit (local.get $h) (i32.const 75) (i32.const 15) (i32.const 122) (i32.const 42))
        (return)))
    (local.set $out (call $alloc (i32.add (local.get $jl) (i32.const 32))))
    (memory.copy (local.get $out) (i32.const 108) (i32.const 14))
    (local.set $n (i32.add (i32.const 14) (call $itoa (i32.add (local.get $out) (i32.const 14)) (local.get $h))))
    (i32.store16 (i32.add (local.get $out) (local.get $n)) (i32.const 0x2c22)) ;; ",
    (local.set $n (i32.add (local.get $n) (i32.const 2)))
    (memory.copy (i32.add (local.get $out) (local.get $n))
      (i32.add (local.get $jp) (i32.const 1)) (i32.sub (local.get $jl) (i32.const 1)))
    (call $emit (local.get $h) (i32.const 0) (i32.const 16)
      (local.get $out) (i32.add (local.get $n) (i32.sub (local.get $jl) (i32.const 1)))))

  ;; plays the ad through at once: show, valid show, complete, reward, close
  (func (export "ad_present_instance") (param $h i32)
    (call $emit (local.get $h) (i32.const 16) (i32.const 8) (i32.const 90) (i32.const 2))
    (call $emit (local.get $h) (i32.const 24) (i32.const 13) (i32.const 90) (i32.const 2))
    (call $emit (local.get $h) (i32.const 37) (i32.const 15) (i32.const 90) (i32.const 2))
    (call $emit (local.get $h) (i32.const 52) (i32.const 14) (i32.const 92) (i32.const 16))
    (call $emit (local.get $h) (i32.const 66) (i32.const 9) (i32.const 90) (i32.const 2)))

  ;; bidding notices have no answer event; they are logged
  (func (export "ad_send_win_notification_instance") (param $h i32) (param $p i32) (param $l i32)
    (call $log (local.get $p) (local.get $l)))
  (func (export "ad_send_loss_notification_instance") (param $h i32) (param $p i32) (param $l i32)
    (call $log (local.get $p) (local.get $l)))

  ;; (handle, success, code, message): the old ad's playback ends either way
  (func (export "on_change_ad_result_instance") (param $h i32) (param i32 i32 i32 i32)
    (call $emit (local.get $h) (i32.const 66) (i32.const 9) (i32.const 90) (i32.const 2)))
)
